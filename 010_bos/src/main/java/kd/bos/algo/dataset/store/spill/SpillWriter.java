/*
 * Contract for writers that collect rows, replay them by iteration, report the row count, and free
 * their storage.
 */
package kd.bos.algo.dataset.store.spill;

import java.util.Iterator;

import kd.bos.algo.Row;

public interface SpillWriter extends Iterable<Row>, AutoCloseable {
	public void writeRowIter(Iterator<Row> iter);

	public void writeRow(Row row);

	public void writeEof();

	public Iterator<Row> iterator();

	public int size();
	
	public void close();
}
