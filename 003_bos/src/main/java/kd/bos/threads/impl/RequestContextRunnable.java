/*
 * Wraps a task so it runs under captured contexts. The thread's previous contexts are read first
 * and put back in finally, even when the task throws.
 */
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

/**
 * Runs a task under the given request and operation context, and restores the thread's own
 * afterwards.
 */
public class RequestContextRunnable implements Runnable {

	private final Runnable runnable;
	private final RequestContext rc;
	private final OperationContext oc;

	public RequestContextRunnable(Runnable runnable, RequestContext rc, OperationContext oc) {
		this.runnable = runnable;
		this.rc = rc;
		this.oc = oc;
	}

	@Override
	public void run() {
		RequestContext oldRc = RequestContext.get();
		OperationContext oldOc = OperationContext.get();
		// The request context goes in through copyAndSet, while the operation context is set as
		// given.
		RequestContext.copyAndSet(rc);
		OperationContext.set(oc);
		try {
			runnable.run();
		} finally {
			RequestContext.set(oldRc);
			// On a thread that had no operation context, it is removed rather than set to null.
			if (oldOc != null) {
				OperationContext.set(oldOc);
			} else {
				OperationContext.remove();
			}
		}
	}
}
