/*
 * Contract shared by dataset stores: writing and iterating rows, copying, size, metadata and
 * closing, plus flags for standalone and copyable behaviour.
 */
package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Interface of data set Store.
 */
public interface Store extends Closeable {

	public Iterator<Row> getRowIterator();
	
	public void write(Iterator<Row> iter);
	
	public void write(Row row);
	
	public Store copy();
	
	public void close();
	
	RowMeta getRowMeta();

	public int size();

	public boolean isStandalone();

	boolean isCopyable();
	
}
