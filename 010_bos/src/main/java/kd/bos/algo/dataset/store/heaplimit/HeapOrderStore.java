/*
 * Keeps persisted rows in memory and sorts them with the comparator on the first result read,
 * while the original iterator walks the list in whatever order it currently holds.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class HeapOrderStore extends HeapStore {

	private final RowOrderComparator comparator;
	private ArrayList<Row> list = new ArrayList<Row>();
	private boolean sorted;

	public HeapOrderStore(HeapLimitPolicy limitPolicy, RowOrderComparator comparator) {
		super(limitPolicy);
		this.comparator = comparator;
	}

	@Override
	public void addRow(Row row) {
		list.add(((AbstractRow) row).persist());
	}

	@Override
	public Iterator<Row> getResultIterator() {
		// The flag means later reads skip sorting, so rows added after the first read stay at the
		// end in arrival order.
		if(!sorted) {
			doSort();
			sorted = true;
		}
		return list.iterator();
	}

	private void doSort() {
		list.sort(comparator);
	}

	@Override
	public Iterator<Row> getOriginalIterator() {
		return list.iterator();
	}

	@Override
	public void close() {
		if(list != null) {
			// The base close reads the row count, so it must run before the list is dropped.
			super.close();
			this.list = null;
		}
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

}
