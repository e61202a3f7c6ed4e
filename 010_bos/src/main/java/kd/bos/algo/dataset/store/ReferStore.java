/*
 * Read-only view over an AbstractStore. Reads, size, metadata and further copies go to the inner
 * store, and both write methods throw.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ReferStore implements Store {
	
	private final AbstractStore inner;

	private boolean closed = false;
	
	public ReferStore(AbstractStore inner) {
		this.inner = inner;
		
		// Registered with inner here. close undoes this only once, guarded by the closed flag, and
		// never closes inner itself.
		inner.refer(this);
	}
	
	@Override
	public boolean isCopyable() {
		return inner.isCopyable();
	}
	
	@Override
	public Iterator<Row> getRowIterator() {
		return inner.getRowIterator();
	}

	@Override
	public void write(Iterator<Row> iter) {
		throw new AlgoException("Unsupported.");
	}
	
	@Override
	public void write(Row row) {
		throw new AlgoException("Unsupported.");
	}

	@Override
	public Store copy() {
		// A copy is a new view on inner, not on this view.
		return inner.copy();
	}

	@Override
	public void close() {
		if(!closed) {
			inner.unrefer(this);
			closed = true;
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return inner.getRowMeta();
	}
	
	public int size() {
		return inner.size();
	}
	
	@Override
	public boolean isStandalone() {
		return inner.isStandalone();
	}

}
