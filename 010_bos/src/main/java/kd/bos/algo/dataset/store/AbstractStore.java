/*
 * Base for stores that are also resources. Reads are rejected once the store is closed, and copy()
 * hands out ReferStore views that read this store's rows instead of duplicating them.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.resource.Resource;

public abstract class AbstractStore extends Resource implements Store {
	
	protected final RowMeta rowMeta;
	
	public AbstractStore(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		// Registers the store as its own referrer.
		refer(this);
	}
	
	@Override
	public Store copy() {
		checkClosed();
		return new ReferStore(this);
	}
	
	@Override
	public Iterator<Row> getRowIterator() {
		checkClosed();
		return getRowIterator0();
	}

	protected abstract Iterator<Row> getRowIterator0();

	@Override
	public void checkClosed() {
		if(closed) {
			throw new AlgoException("Store has been closed.");
		}
	}
	
}
