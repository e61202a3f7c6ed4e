/*
 * Counts quotes held by all map stores. exceedLimit is true only when MM is enabled and the count
 * reaches map cells over cells per quote, e.g. 1,000,000 / 10,000 = 100.
 */
package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.allocator.AtomicQuoteValue;

public class MMMapLimit {
	private static AtomicQuoteValue count = new AtomicQuoteValue();

	public static void incr() {
		count.inc(1);
	}

	public static void decr(int quantity) {
		count.dec(quantity);
	}

	public static boolean exceedLimit() {
		return AlgoConfiguration.MM_ENABLE.getBoolean() &&
		count.getValue() >= AlgoConfiguration.MM_LIMIT_MAPMAXCELLS.getInt()
				/ AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}
}
