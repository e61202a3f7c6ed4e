/*
 * Hands out three process-wide row-count policies, one each for sequence, merge-join and sort
 * stores, and builds stores bound to them. Stores of one kind share a single counter, so their
 * combined in-memory rows are capped together. Each getter reloads the limit from configuration
 * first, so a changed setting applies to the next store created.
 */
package kd.bos.algo.dataset.store.heaplimit;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class HeapStoreFactory {

	private static MaxRowsLimitPolicy global = new MaxRowsLimitPolicy(
			AlgoConfiguration.HEAPCACHE_MAXROWS_GLOBAL.getInt());
	private static MaxRowsLimitPolicy sort = new MaxRowsLimitPolicy(
			AlgoConfiguration.HEAPCACHE_MAXROWS_SORT.getInt());
	private static MaxRowsLimitPolicy mergejoin = new MaxRowsLimitPolicy(
			AlgoConfiguration.HEAPCACHE_MAXROWS_MERGEJOIN.getInt());

	public static HeapLimitPolicy getGlobalPolicy() {
		// Only the limit is refreshed; rows already counted stay counted, so lowering it below the
		// current count refuses rows until releases bring the count down.
		global.setMaxRowsLimit(AlgoConfiguration.HEAPCACHE_MAXROWS_GLOBAL.getInt());
		return global;
	}

	public static HeapLimitPolicy getSortPolicy() {
		sort.setMaxRowsLimit(AlgoConfiguration.HEAPCACHE_MAXROWS_SORT.getInt());
		return sort;
	}

	public static HeapLimitPolicy getMergeJoinPolicy() {
		mergejoin.setMaxRowsLimit(AlgoConfiguration.HEAPCACHE_MAXROWS_MERGEJOIN.getInt());
		return mergejoin;
	}

	public static HeapStore createHeapSequenceStore() {
		return new HeapSequenceStore(getGlobalPolicy());
	}

	public static HeapStore createHeapMergeJoinStore() {
		return new HeapSequenceStore(getMergeJoinPolicy());
	}

	public static HeapStore createHeapOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		HeapLimitPolicy policy = getSortPolicy();
		return new HeapOrderStore(policy, new RowOrderComparator(rowMeta, orderItems));
	}
}
