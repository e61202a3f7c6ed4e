/*
 * Holds persisted rows in memory in arrival order; both iterators walk the same list, and closing
 * returns its row count to the limit policy once, guarded by the null list.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;

public class HeapSequenceStore extends HeapStore {

	private ArrayList<Row> list = new ArrayList<Row>();

	public HeapSequenceStore(HeapLimitPolicy limitPolicy) {
		super(limitPolicy);
	}

	@Override
	public void addRow(Row row) {
		list.add(((AbstractRow) row).persist());
	}

	@Override
	public Iterator<Row> getResultIterator() {
		return list.iterator();
	}

	@Override
	public Iterator<Row> getOriginalIterator() {
		return list.iterator();
	}

	@Override
	public void close() {
		if (list != null) {
			// Release the quota before nulling, since getRowCount dereferences the list.
			super.close();
			this.list = null;
		}
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

}
