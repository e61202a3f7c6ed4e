/*
 * Wrapper that makes any store copyable while passing most operations straight to the inner store.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StoreCopyWrapper implements Store {

	private Store inner;
	
	public StoreCopyWrapper(Store inner) {
		this.inner = inner;
	}
	
	@Override
	public Iterator<Row> getRowIterator() {
		return inner.getRowIterator();
	}

	@Override
	public void write(Iterator<Row> iter) {
		inner.write(iter);
	}

	@Override
	public Store copy() {
		// A non-copyable inner store is first written into a new back store from StoreFactory,
		// then closed and replaced by it, so later calls check the new store instead.
		if(inner.isCopyable()) {
			return inner.copy();
		} else {
			Store newStore = StoreFactory.createDataSetBackStore(inner.getRowMeta());
			newStore.write(inner.getRowIterator());
			inner.close();
			inner = newStore;
			
			return newStore.copy();
		}
	}

	@Override
	public void close() {
		inner.close();
	}

	@Override
	public RowMeta getRowMeta() {
		return inner.getRowMeta();
	}
	
	@Override
	public void write(Row row) {
		inner.write(row);
	}
	
	public int size() {
		return inner.size();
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
