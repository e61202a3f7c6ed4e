/*
 * Base for memory row stores: every write first asks the limit policy for quota, and close gives
 * back as many rows as the store holds.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.Iterator;

import kd.bos.algo.Row;

public abstract class HeapStore {

	private HeapLimitPolicy limitPolicy;

	public HeapStore(HeapLimitPolicy limitPolicy) {
		this.limitPolicy = limitPolicy;
	}

	public abstract void addRow(Row row);
	
	public abstract Iterator<Row> getResultIterator();

	public abstract Iterator<Row> getOriginalIterator();

	public abstract int getRowCount();
	
	public void close() {
		int count = getRowCount();
		if(count > 0) {
			limitPolicy.releaseRowCount(count);
		}
	}

	/**
	 * 若结束后还有剩余的行，会返回一行，可用于区分写是否成功
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			// Stops at the first refused row and returns it, leaving the rest of the iterator
			// unread so the caller can pass both onward.
			if (!write(row)) {
				return row;
			}
		}
		return null;
	}

	public boolean write(Row row) {
		if(!limitPolicy.canAddRow(row)) {
			return false;
		}
		addRow(row);
		return true;
	}

}
