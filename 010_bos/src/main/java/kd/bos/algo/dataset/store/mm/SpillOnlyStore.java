/*
 * Store that writes every row straight to one spill unit, holding no rows in memory, and keeps its
 * own row count. Only non-standalone instances are registered with the thread context.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.env.ThreadContext;

public class SpillOnlyStore extends AbstractStore {
	private final SpillUnit unit;
	private final boolean isStandalone;
	private int size;

	public SpillOnlyStore(RowMeta rowMeta, boolean isStandalone) {
		super(rowMeta);
		this.isStandalone = isStandalone;
		if (!isStandalone) {
			ThreadContext.getCurrent().addStore(this);
		}
		unit = new SpillUnit(rowMeta);
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		return unit.iterator();
	}

	@Override
	public void write(Iterator<Row> iter) {
		while (iter.hasNext()) {
			this.write(iter.next());
		}
	}

	@Override
	public void write(Row row) {
		unit.addRow(row);
		// The count is kept here, so size() reports the rows written through this store.
		size++;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public void realClose() {
		ThreadContext.getCurrent().removeStore(this);
		unit.release();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isStandalone() {
		return isStandalone;
	}
}
