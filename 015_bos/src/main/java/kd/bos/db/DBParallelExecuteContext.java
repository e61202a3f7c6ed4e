/*
 * Carries the starting thread's RequestContext to xdb's worker threads. init copies it once on the
 * starting thread. setup then starts a ThreadLifeCycleManager scope on each worker and installs a
 * fresh copy, and clear ends that scope.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * What xdb's query threads take from the thread that started the query: each runs in a managed
 * thread scope with a copy of its RequestContext.
 */
class DBParallelExecuteContext implements kd.bos.xdb.ParallelExecuteContext {

	private RequestContext rc;

	@Override
	public void init() {
		RequestContext cur = RequestContext.get();
		rc = cur == null ? null : cur.copy();
	}

	@Override
	public void setup() {
		ThreadLifeCycleManager.start();
		if (rc != null) {
			// Copied again for each worker, so workers do not share one instance.
			RequestContext.set(rc.copy());
		}
	}

	@Override
	public void clear() {
		ThreadLifeCycleManager.end();
	}

	/**
	 * No archive routes are configured.
	 */
	@Override
	public boolean useArchiveRoute(String dbRoute) {
		return false;
	}

	/**
	 * True while the running transaction has written: a query must then use its connection.
	 */
	@Override
	public boolean writtenInTX(String dbRoute, String querySQL) {
		TXHandle root = TX.__getTransRootTXHandle();
		// Returns false when there is no transaction root.
		return root != null && root.__hasWrited();
	}
}
