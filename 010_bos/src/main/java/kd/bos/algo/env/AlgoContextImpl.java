/*
 * Opens a child of the current thread context when constructed and closes it again on close.
 */
package kd.bos.algo.env;

import kd.bos.algo.AlgoContext;

public class AlgoContextImpl implements AlgoContext {

	ThreadContext tc;
	
	public AlgoContextImpl() {
		tc = ThreadContext.getCurrent().newChild();
	}
	
	@Override
	public void close() {
		tc.close();
	}

}
