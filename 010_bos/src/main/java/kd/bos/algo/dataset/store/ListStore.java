/*
 * Sort buffer that keeps rows in memory in an ArrayList and sorts them with the comparator only
 * when iteration begins. It registers with the current ThreadContext when constructed and
 * deregisters in realClose.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.env.ThreadContext;

public class ListStore extends AbstractStore implements SortableStore {
	
	private final Comparator<Row> comparator;

	private List<Row> list;
	
	private boolean sorted;
	
	public ListStore(RowMeta rowMeta, Comparator<Row> comparator) {
		super(rowMeta);
		this.comparator = comparator;
		
		ThreadContext.getCurrent().addStore(this);
		
		list = new ArrayList<Row>();
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		checkClosed();
		// With a null comparator, rows come back in insertion order. The sorted flag stops a
		// second iterator from sorting the rows again.
		if(comparator != null && !sorted) {
			doSort();
		}
		return list.iterator();
	}

	@Override
	public void write(Iterator<Row> iter) {
		checkClosed();
		while (iter.hasNext()) {
			list.add(iter.next());
		}
	}
	
	@Override
	public void write(Row row) {
		// Single rows are persisted before they are stored, while rows from write(Iterator) are
		// added as given.
		list.add(((AbstractRow)row).persist());
	}
	
	@Override
	public void realClose() {
		list = null;
		ThreadContext.getCurrent().removeStore(this);
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public void doSort() {
		list.sort(comparator);
		sorted = true;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

}
