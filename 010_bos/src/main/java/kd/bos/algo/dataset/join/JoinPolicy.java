/*
 * Decides whether a join side is small enough for a nested-loop join, based on its row and field
 * counts and the memory-map limit.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.MMMapLimit;

public class JoinPolicy {

	public static boolean shouldNestLoop(RowMeta rowMeta, int size) {
		// The `long` product avoids int overflow; for example, 20 fields × 10,000 rows gives
		// 200,000 units to check against the threshold.
		long units = 1L * rowMeta.getFieldCount() * size;
		return !MMMapLimit.exceedLimit() && (units <= AlgoConfiguration.JOIN_NESTLOOP_TRESHOLD.getInt());
	}

}
