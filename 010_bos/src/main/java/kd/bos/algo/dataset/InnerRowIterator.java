/*
 * Base iterator that keeps the result of _hasNext until next() takes a row, so repeated hasNext
 * calls probe the source once per row. When the rows run out, it closes an optional closer.
 * Subclasses implement only _hasNext and _next, and wrapper and wrapperObjectArray adapt plain
 * iterators.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * InnerRowIterator.推荐使用InnerRowIterator接口，可以避免next数据时进行二次hasNext动作。
 */
public abstract class InnerRowIterator implements Iterator<Row> {
	
	public static final InnerRowIterator EMPTY = new EmptyInnerRowIterator();
	
	public static InnerRowIterator wrapper(Iterator<Row> iter) {
		if(iter instanceof InnerRowIterator)
			return (InnerRowIterator) iter;
		return new InnerRowIteratorWrapper(iter);
	}
	

	public static InnerRowIterator wrapperObjectArray(RowMeta rowMeta, Iterator<Object[]> iter) {
		return new InnerRowIteratorWrapper2(rowMeta, iter);
	}
	

	
	protected abstract boolean _hasNext();
	
	protected abstract Row _next();

	private Boolean hasNexted = null;
	private boolean hasItered = false;
	private boolean closePending = false;
	private Boolean isEmpty = null;
	
	protected AutoCloseable closer;
	protected boolean autoClose = true;


	@Override
	public boolean hasNext() {
		return hasNext(true);
	}

	/**
	 * With close false, as isEmpty uses it, an exhausted probe only sets closePending, and the
	 * next hasNext() runs the close. For example, isEmpty on an empty source records false and
	 * isEmpty true without closing; the following hasNext() closes the closer and returns false.
	 * Once exhaustion is recorded, the source is never probed again, so this method closes at most
	 * once.
	 */
	private boolean hasNext(boolean close) {
		if(hasNexted != null) {
			if(close && closePending) {
				closePending = false;
				if(closer != null && autoClose)
					autoClose();
			}
			return hasNexted;
		}
		boolean b = _hasNext();
		hasNexted = b;
		closePending = !b && !close;
		if(isEmpty == null)
			isEmpty = !b;
		if(!b && closer != null && autoClose && close) {
			autoClose();
		}
		return b;
	}

	@Override
	public Row next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Row next = _next();
		hasNexted = null;
		hasItered = true;
		return next;
	}
	
	public boolean hasItered() {
		return hasItered;
	}
	
	public boolean isEmpty() {
		// Answers from the recorded result of the first probe, or probes without closing if
		// nothing has been probed yet.
		return isEmpty == null ? !hasNext(false) : isEmpty.booleanValue();
	}
	
	public void close() {
		
	}
	
	/**
	 * @param closer the closer to set
	 */
	public void setCloser(AutoCloseable closer) {
		this.closer = closer;
	}

	
	/**
	 * @param b the autoClose to set
	 */
	public void setAutoClose(boolean b) {
		this.autoClose = b;
	}
	
	/**
	 * Any Throwable thrown by close is swallowed; the callers in hasNext check that closer is
	 * non-null before calling.
	 */
	public final void autoClose() {
		try {
			closer.close();
		} catch(Throwable t) {
		}
	}
}
