/*
 * Turns the configured cell limits into quote counts by dividing by cells per quote, and turns
 * cells into row counts by dividing by the row's field count. Example: with 10,000 cells per
 * quote, a 20-field row gives 500 rows per quote.
 */
package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.allocator.AtomicQuoteValue;

public class QuoteCalculator {
	public QuoteCalculator() {

	}

	public int getGlobalMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}

	public int getThreadMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}

	public int getBackStoreMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() / 2;
	}

	public int getStandaloneStoreMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_STANDALONEMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() / 2;
	}

	public int calcQuote(int cells) {
		return cells / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}

	public int globalAvailable(AtomicQuoteValue globalQuote) {
		// Quotes still free globally; it turns negative when the held value is above the limit.
		return AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() - globalQuote.getValue();
	}

	public int calcOneQuoteRows(int fieldCount) {
		// Zero fields count as one to avoid dividing by zero, and the result is raised to at least
		// 1: with 10,000 cells, 20 fields give 500 rows, while 20,000 fields give 0, raised to 1.
		if (fieldCount == 0)
			fieldCount = 1;
		int rows = AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() / fieldCount;
		if (rows < 1)
			rows = 1;
		return rows;
	}

	public int calcOneQuoteRows(RowMeta meta) {
		return calcOneQuoteRows(meta.getFieldCount());
	}

	public int calcBlockRows(RowMeta meta) {
		int fieldCount = meta.getFieldCount();
		if (fieldCount == 0)
			fieldCount = 1;
		// Unlike calcOneQuoteRows, this returns 0 when a row is wider than a block.
		return AlgoConfiguration.MM_ALLOCATE_ONEBLOCKCELLS.getInt() / fieldCount;
	}

	public boolean isHuge(RowMeta rowMeta) {
		return rowMeta.getFieldCount() >= AlgoConfiguration.MM_ALLOCATE_HUBEROWFIELDS.getInt();
	}
}
