/*
 * Base for database work done outside the current statement. requiresNew asks the host's supplier
 * for an instance and starts that instance's transaction; callers then run execute or query on it
 * and close it. The public methods only settle the route, taking it from the thread's ExtContext
 * when none is given, and pass everything on to the abstract do-methods that the host implements.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.util.Closeable;

/**
 * Work that xdb runs outside the statement being sharded (DDL, aliases, index maps, alarms), in a
 * transaction of its own. The host hands in the implementation through XDBConfig.setup; each
 * requiresNew gets a new instance, and closing it ends the transaction.
 */
public abstract class XDBExternal implements Closeable {

	public static XDBExternal requiresNew(String tag) {
		// Fails unless XDBConfig.setup was given a supplier.
		XDBExternal e = XDBConfig.createExternal();
		e.doRequiresNew(tag);
		return e;
	}

	/**
	 * Runs on the route of the thread's ExtContext. Parameters that start with a String are passed
	 * as one Object[], since the form with a route would take them.
	 */
	public boolean execute(String sql, Object... params) {
		// The thread must have an ExtContext set; its route is used.
		return doExecute(ExtContext.get().getDBRoute(), sql, params);
	}

	public boolean execute(String dbRoute, String sql, Object... params) {
		return doExecute(dbRoute, sql, params);
	}

	/**
	 * The consumer reads the result set before this returns.
	 */
	public void query(String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
		// Uses the thread's ExtContext route, the same as execute without a route.
		doQuery(ExtContext.get().getDBRoute(), sql, params, rsConsumer);
	}

	public void query(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
		doQuery(dbRoute, sql, params, rsConsumer);
	}

	public abstract void markRollback();

	protected abstract void doRequiresNew(String tag);

	protected abstract void doNotSupported(String tag);

	protected abstract void addCloseableListener(Closeable c);

	protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

	protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);
}
