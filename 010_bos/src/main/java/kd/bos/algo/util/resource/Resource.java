package kd.bos.algo.util.resource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Resource interface. consider that a Resource maybe refered by multiple objects, so a close method first unrefer current reference,
 * and then check whether any other reference exists. if not exists anymore, then do real close of this resource. 
 * 
 *
 */
public abstract class Resource implements Serializable {

	private static final long serialVersionUID = 1004937060457771270L;

	protected transient boolean closed;

	/**
	 * Transient, so referrers are not carried through serialization.
	 */
	private transient Set<Object> refObjects = new HashSet<>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		refObjects = new HashSet<>();
	}

	/**
	 * add reference to this object.
	 * @param refObject
	 */
	public void refer(Object refObject) {
		refObjects.add(refObject);
	}

	public void close() {
		// Removes this object itself as a referrer; realClose runs only if no other referrer
		// remains.
		unrefer(this);
	}

	public boolean closed() {
		return closed;
	}

	public void unrefer(Object refObject) {
		// Once closed, further unrefer calls do nothing, so realClose runs at most once through
		// this path.
		if (closed)
			return;

		refObjects.remove(refObject);
		if (refObjects.isEmpty()) {
			realClose();
			// Set after realClose returns; if realClose throws, the resource stays open.
			closed = true;
		}
	}

	public int getReferCount() {
		return refObjects.size();
	}

	/**
	 * do real close action.
	 */
	public abstract void realClose();

	/**
	 * throws an exception if this is already closed
	 */
	public abstract void checkClosed();
}
