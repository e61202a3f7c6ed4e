/*
 * Base for row containers kept in memory (MemUnit) or on disk (SpillUnit); addRow returns false
 * when a unit refuses a row, and getQuote reports the memory quotes it holds.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class StoreUnit {
	protected final RowMeta rowMeta;
	protected int size = 0;

	protected StoreUnit(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public abstract boolean addRow(Row row);

	public abstract Iterator<Row> iterator();

	public abstract int size();

	public abstract void release();

	public abstract boolean isMemory();

	public abstract int getQuote();

}
