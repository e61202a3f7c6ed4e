/*
 * Holds one shared sync spiller, async spiller, quote calculator and queue-based store unit
 * allocator, all built once in the static initializer, and hands them to the stores in this
 * package. Back stores are chosen by row width: rows whose field count reaches the huge threshold
 * go straight to a spill-only store, and narrower rows get a transferable store capped at a quote
 * derived from configuration.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Comparator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.mm.allocator.StoreUnitAllocatorByQueue;

public class MMFactory {
	private static SpillerSync syncSpiller;
	private static SpillerAsync asyncSpiller;
	private static QuoteCalculator quoteCalculator;
	private static StoreUnitAllocator allocator;
	static {
		syncSpiller = new SpillerSync();
		// The async queue capacity is read from configuration once, at class load, so later
		// changes to that setting do not resize it.
		asyncSpiller = createAyncSpiller();
		quoteCalculator = new QuoteCalculator();
		allocator =new StoreUnitAllocatorByQueue();
	}

	private static SpillerAsync createAyncSpiller() {
		int queueSize = AlgoConfiguration.MM_SPILL_ASYNC_QUEUESIZE.getInt();
		return new SpillerAsync(queueSize);
	}

	public static Spiller getSyncSpiller() {
		return syncSpiller;
	}

	public static Spiller getAsyncSpiller() {
		return asyncSpiller;
	}

	public static StoreUnitAllocator getMemAllocator() {
		return allocator;
	}

	public static Store createBackStore(RowMeta rowMeta) {
		if (quoteCalculator.isHuge(rowMeta)) {
			return new SpillOnlyStore(rowMeta, false);
		} else {
			// Non-standalone back stores get half the per-thread quote limit, while standalone
			// ones below use half the standalone cell limit; the last argument records which kind
			// it is.
			return new TransferableStore(getMemAllocator(), quoteCalculator.getBackStoreMaxQuote(), rowMeta, false);
		}
	}

	public static Store createStandaloneBackStore(RowMeta rowMeta) {
		if (quoteCalculator.isHuge(rowMeta)) {
			return new SpillOnlyStore(rowMeta, true);
		} else {
			int maxQuote = quoteCalculator.getStandaloneStoreMaxQuote();
			return new TransferableStore(getMemAllocator(), maxQuote, rowMeta, true);
		}
	}

	public static MemoryBufferStore createMemeryBufferStore(RowMeta rowMeta, Comparator<Row> comparator) {
		return new MemoryBufferStore(getMemAllocator(), rowMeta, comparator);

	}

	public static QuoteCalculator getQuoteCalculator() {
		return quoteCalculator;
	}

}
