/*
 * Row store that writes into a memory-only unit holder from the allocator and, when that holder
 * refuses a row, copies its rows into a spill-only holder and carries on there. With a comparator,
 * the first read sorts the rows: in place while they are still in memory, or into a separate list
 * after spilling.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.SortableStore;
import kd.bos.algo.env.ThreadContext;

public final class MemoryBufferStore extends AbstractStore implements SortableStore {
	private final Comparator<Row> sortComparator;
	private final StoreUnitAllocator storeUnitAllocator;
	private int size = 0;
	/**
	 * Current holder: swapped once for a spill-only holder on the first refused row, and set to
	 * null on close.
	 */
	StoreUnitHolder holder;
	private boolean sorted;
	private ArrayList<Row> sortedList;

	public MemoryBufferStore(StoreUnitAllocator storeUnitAllocator, RowMeta rowMeta, Comparator<Row> sortComparator) {
		super(rowMeta);
		ThreadContext.getCurrent().addStore(this);
		this.storeUnitAllocator = storeUnitAllocator;
		this.sortComparator = sortComparator;
		this.holder = storeUnitAllocator.allocateMemoryOnly(rowMeta);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (sortComparator != null && !sorted) {
			doSort();
		}
		// In memory the holder was sorted in place, so it is read directly; after a spill the
		// sorted copy is read instead, unless no comparator was given.
		if (this.holder.isMemory() || sortComparator == null) {
			return this.holder.iterator();
		} else {
			return this.sortedList.iterator();
		}
	}

	@Override
	public void doSort() {
		if (holder.isMemory()) {
			holder.doSort(sortComparator);
		} else {
			// Spilled rows are read back into a list to be sorted, so sorting after a spill holds
			// every row on the heap at once.
			sortedList = new ArrayList<>();
			Iterator<Row> iter = holder.iterator();
			while (iter.hasNext()) {
				sortedList.add(iter.next());
			}
			sortedList.sort(this.sortComparator);
		}
		sorted = true;
	}

	@Override
	public final void write(Iterator<Row> iter) {
		while (iter.hasNext()) {
			this.write(iter.next());
		}
	}

	@Override
	public final void write(Row row) {
		if (this.holder.addRow(row)) {
			size++;
		} else {
			// Rows already held are copied in order to the new spill holder before the old one is
			// closed, and then the refused row is written there.
			StoreUnitHolder holder = storeUnitAllocator.allocateSpillOnly(rowMeta);
			Iterator<Row> iter = this.holder.iterator();
			while (iter.hasNext()) {
				holder.addRow(iter.next());
			}
			this.holder.close();
			this.holder = holder;
			this.holder.addRow(row);
			size++;
		}
	}

	@Override
	public void realClose() {
		ThreadContext.getCurrent().removeStore(this);
		this.holder.close();
		this.holder = null;
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

}
