/*
 * Counts rows held across every store sharing this instance and admits a new row only while that
 * count is below the limit.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import kd.bos.algo.Row;

public class MaxRowsLimitPolicy implements HeapLimitPolicy {

	private AtomicInteger count = new AtomicInteger(0);
	private AtomicInteger limit;

	public MaxRowsLimitPolicy(int limit) {
		this.limit = new AtomicInteger(limit);
	}

	@Override
	public boolean canAddRow(Row row) {
		// Admitting increments the count; refusing leaves it unchanged. E.g. limit 3, count 2:
		// admitted, count becomes 3; the next call is refused.
		if(count.get() < limit.get()) {
			count.incrementAndGet();
			return true;
		}
		return false;
	}

	@Override
	public void releaseRowCount(final int rowCount) {
		count.updateAndGet(new IntUnaryOperator() {
			@Override
			public int applyAsInt(int operand) {
				return operand - rowCount;
			}
		});
	}
	
	public void setMaxRowsLimit(int limit) {
		this.limit.set(limit);
	}

}
