/*
 * Runs each SQL from DB on a routed DelegateConnection. A statement goes to a plain JDBC
 * PreparedStatement, or through XDB inside an ExtContext bound to that same connection when xdb is
 * on and the SQL touches a sharded table. Every path audits the SQL first, logs its cost when
 * enableOutSQL is set, turns any failure into the exception built by rethrow, and closes the
 * connection unless the caller keeps it. update and execute share write, while executeBatch feeds
 * its parameter rows in chunks. prepareBatch and preparedStatement hand the connection to the
 * object they return, which gives it back when closed.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.audit.Auditable;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.ksql.shell.DtsSqlHandle;
import kd.bos.trace.TraceSpan;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * The JDBC work behind DB: each SQL runs on the connection BaseDB routes it to, directly, or
 * through xdb (sharded tables) when xdb is on.
 */
final class DBImpl extends BaseDB {

	/**
	 * Per-thread query timeout in seconds. It is null when no timeout() scope is open, and then
	 * the configured queryTimeoutSeconds applies.
	 */
	private static final ThreadLocal<Integer> timeoutTH = new ThreadLocal<>();

	DBImpl() {
		init();
		// Keeps queryTimeoutSeconds in step with the setting named by query_timeout_seconds.
		ConfigurationUtil.observeInteger(query_timeout_seconds, queryTimeoutSeconds,
				v -> queryTimeoutSeconds = (Integer) v);
	}

	@Override
	QueryTimeout timeout(int seconds) {
		// Scopes nest. Suppose timeout(30) is opened inside timeout(10): closing the inner scope
		// restores 10, and closing the outer one removes the value. The xdb timeout is closed
		// first.
		Integer previous = timeoutTH.get();
		timeoutTH.set(seconds);
		QueryTimeout xdbTimeout = XDB.get().timeout(seconds);
		return () -> {
			xdbTimeout.close();
			if (previous == null) {
				timeoutTH.remove();
			} else {
				timeoutTH.set(previous);
			}
		};
	}

	private int queryTimeout() {
		Integer t = timeoutTH.get();
		return t != null ? t : queryTimeoutSeconds;
	}

	@Override
	<T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
			ResultSetHandler<T> rh, boolean wrapResource, Object... params) {
		// The SQL is audited before it runs, so failed statements are counted as well.
		audit(sql);
		long start = System.currentTimeMillis();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// the result's resource keeps them open, unless closeConnection
		boolean keepOpen = false;
		try {
			if (useXDB(sql)) {
				// On the xdb path ps stays null, and only the result set is kept or closed.
				rs = withExtContext(dbRoute, con, () -> XDB.get().query(sql, params));
			} else {
				ps = con.prepareStatement(sql);
				// The timeout comes from the thread's timeout() scope when one is open, otherwise
				// from the setting.
				ps.setQueryTimeout(queryTimeout());
				ps.setFetchSize(fetch_size);
				ParameterSetter.fill(false, ps, params);
				rs = ps.executeQuery();
			}
			T result = rh.handle(rs);
			if (enableOutSQL) {
				logSQLCost(dbRoute, con, sql, params, start);
			}
			// When closeConnection is true, rs is closed right after handle returns, so the
			// handler must finish reading the rows before returning.
			keepOpen = !closeConnection;
			return new QueryResult<>(result, keepOpen ? new QueryResult.Resource(con, ps, rs) : null);
		} catch (Throwable e) {
			throw ExceptionUtil.asRuntimeException(rethrow(con, e, sql, params));
		} finally {
			if (!keepOpen) {
				close(rs);
				close(ps);
				close(con, false);
			}
		}
	}

	@Override
	int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts, List<AutoCloseable> tempTableList) {
		// Takes its own connection for the route and closes it when done (closeConnection is
		// true).
		return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, tempTableList, params);
	}

	@Override
	int update(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
			List<AutoCloseable> tempTableList, Object... params) {
		// On the xdb path XDB.update runs the SQL, otherwise executeUpdate does. Either way the
		// result is the updated row count.
		return write(dbRoute, con, closeConnection, sql, tempTableList, params, () -> XDB.get().update(sql, params),
				ps -> ps.executeUpdate());
	}

	@Override
	boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts, List<AutoCloseable> tempTableList) {
		return write(dbRoute, getConnection(dbRoute, sql, ts), true, sql, tempTableList, params,
				() -> XDB.get().execute(sql, params), ps -> {
					ps.execute();
					// true: the statement ran (callers check it, as kdtx's retry counters do)
					return true;
				});
	}

	/**
	 * Like Callable, but it receives the statement and may throw SQLException, so lambdas can call
	 * JDBC methods directly.
	 */
	private interface StatementCall<T> {
		T call(PreparedStatement ps) throws SQLException;
	}

	/**
	 * One SQL with its parameters, through xdb or on the connection's statement.
	 */
	private <T> T write(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
			List<AutoCloseable> tempTableList, Object[] params, Callable<T> xdbCall, StatementCall<T> psCall) {
		// The statement is closed by try-with-resources before DtsSqlHandle sees the write. The
		// temp tables are released in finally, on success and on failure alike.
		audit(sql);
		long start = System.currentTimeMillis();
		try {
			T ret;
			if (useXDB(sql)) {
				ret = withExtContext(dbRoute, con, xdbCall);
			} else {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ParameterSetter.fill(false, ps, params);
					ret = psCall.call(ps);
				}
				// data sync sees the write with its parameters (a plain statement's KDStatement hands on its own)
				DtsSqlHandle.parse(sql, params);
			}
			if (enableOutSQL) {
				logSQLCost(dbRoute, con, sql, params, start);
			}
			return ret;
		} catch (Throwable e) {
			throw ExceptionUtil.asRuntimeException(rethrow(con, e, sql, params));
		} finally {
			if (closeConnection) {
				close(con, false);
			}
			// Runs even when closeConnection is false, so the temp tables never outlive the call.
			releaseTempTableList(tempTableList);
		}
	}

	@Override
	int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts,
			List<AutoCloseable> tempTableList) {
		// Null or empty list: no connection is taken and nothing is audited, but the temp tables
		// are still released and an empty array is returned.
		if (paramsList == null || paramsList.isEmpty()) {
			releaseTempTableList(tempTableList);
			return new int[0];
		}
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		audit(sql);
		long start = System.currentTimeMillis();
		try {
			int[] ret;
			if (useXDB(sql)) {
				// Both paths hand paramsList to splitExecuteBatch in chunks. The plain path reuses
				// one statement, adding each row of a chunk before running the batch.
				ret = withExtContext(dbRoute, con,
						() -> splitExecuteBatch(paramsList, chunk -> XDB.get().executeBatch(sql, chunk)));
			} else {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ret = splitExecuteBatch(paramsList, chunk -> {
						for (Object[] params : chunk) {
							ParameterSetter.fill(false, ps, params);
							ps.addBatch();
						}
						return ps.executeBatch();
					});
				}
				// Data sync sees each parameter row only after all chunks have succeeded.
				for (Object[] params : paramsList) {
					DtsSqlHandle.parse(sql, params);
				}
			}
			if (enableOutSQL) {
				logSQLCost(dbRoute, con, sql, paramsList, start);
			}
			return ret;
		} catch (Throwable e) {
			throw ExceptionUtil.asRuntimeException(
					rethrow(con, e, sql, paramsList.isEmpty() ? null : paramsList.get(0)));
		} finally {
			// Unlike write, there is no closeConnection flag here: the connection is always given
			// back.
			close(con, false);
			releaseTempTableList(tempTableList);
		}
	}

	@Override
	DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable) {
		// The connection and the auditable pass to the batch, which closes them. They are closed
		// here only if preparing the statement fails.
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		audit(sql);
		try {
			return new DefaultPreparedBatch(con, con.prepareStatement(sql), auditable);
		} catch (SQLException e) {
			close(con, false);
			throw ExceptionUtil.asRuntimeException(rethrow(con, e, sql));
		}
	}

	/**
	 * Closing the statement gives back its connection and ends the audit record.
	 */
	@Override
	PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable) {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		audit(sql);
		PreparedStatement ps;
		try {
			ps = con.prepareStatement(sql);
		} catch (SQLException e) {
			close(con, false);
			throw ExceptionUtil.asRuntimeException(rethrow(con, e, sql));
		}
		// Proxy over the real statement. A no-argument close() closes the statement, the
		// connection and the auditable. Every other call is forwarded, and the target's own
		// exception is unwrapped from InvocationTargetException, so callers see the statement's
		// exception.
		return (PreparedStatement) Proxy.newProxyInstance(DBImpl.class.getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (p, m, args) -> {
					if ("close".equals(m.getName()) && (args == null || args.length == 0)) {
						close(ps);
						close(con, false);
						if (auditable != null) {
							auditable.close();
						}
						return null;
					}
					try {
						return m.invoke(ps, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	<T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
		// The connection comes from TX with the given readOnly flag and is closed in finally,
		// whether callable returns or throws.
		DelegateConnection con = (DelegateConnection) TX.__getConnection(dbRoute.getRouteKey(), readOnly, null);
		try {
			return withExtContext(dbRoute, con, callable);
		} finally {
			close(con, false);
		}
	}

	@Override
	List<ExtractQuery> extractQuery(DBRoute dbRoute, String query, Object[] params, TraceSpan ts)
			throws SQLException {
		if (!DB.isXDBEnable()) {
			// With xdb off, the query is returned unchanged as a one-element list.
			return Collections.singletonList(new ExtractQuery(query, params));
		}
		try {
			// XDB turns the query into one or more SQLs with their parameters, and each becomes an
			// ExtractQuery.
			List<SQLInfo> infos = callWithExtContext(dbRoute, true, () -> XDB.get().extractSQLs(query, params));
			List<ExtractQuery> ret = new ArrayList<>(infos.size());
			for (SQLInfo info : infos) {
				ret.add(new ExtractQuery(info.getSql(), info.getParams()));
			}
			return ret;
		} catch (SQLException e) {
			// SQLException passes through as declared. Other checked exceptions become runtime
			// ones.
			throw e;
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * xdb takes a SQL when it is on and one of the SQL's tables is sharded.
	 */
	private static boolean useXDB(String sql) {
		if (!DB.isXDBEnable() || XDBConfig.getShardingConfigProvider() == null) {
			return false;
		}
		// Any table of the SQL, read or written, that has a sharding config is enough. A join of a
		// plain table and a sharded table therefore goes through xdb.
		for (String table : RWTableInfo.parseRWTableInfo(sql).getAllTables()) {
			if (XDBConfig.getShardingConfigProvider().getConfig(table) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binds an xdb context whose main connection is con for the call; xdb's other connections
	 * are opened apart from the transaction and closed with the context's statements. The call's
	 * xpm metrics collector is closed with it, which exports its metrics and raises its alarms.
	 */
	private <T> T withExtContext(DBRoute dbRoute, DelegateConnection con, Callable<T> callable) throws Exception {
		ExtContext ctx = new ExtContext(con.getRouteKey(), new Holder(dbRoute, con), new DBParallelExecuteContext());
		// Resources close in reverse order: the metrics collector first, then the thread binding
		// of the context.
		try (ExtContextThreadCloser closer = ctx.setupThread(true); MetricsCollector collector = MetricsCollector.createCollector()) {
			return callable.call();
		}
	}

	/**
	 * The master connection is the routed one; others are read connections of their own.
	 */
	private static final class Holder implements ParallelConnectionHolder {

		private final DBRoute dbRoute;
		private final DelegateConnection main;
		/**
		 * Synchronized so that requireConnection and closeConnection may be called from several
		 * threads.
		 */
		private final List<Connection> others = Collections.synchronizedList(new ArrayList<>());

		Holder(DBRoute dbRoute, DelegateConnection main) {
			this.dbRoute = dbRoute;
			this.main = main;
		}

		@Override
		public Connection requireConnection(boolean master, boolean shareable, String dbName) throws SQLException {
			// A master request, or any request while main is in a transaction, gets main, so reads
			// stay on the transaction's connection.
			if (master || main.inTX()) {
				return main;
			}
			// A separate read connection outside the transaction, tracked so it can be closed and
			// counted.
			Connection c = TX.__getAloneConnection(dbRoute.getRouteKey(), true, null);
			others.add(c);
			return c;
		}

		/**
		 * No action is needed here: main stays with its owner, and the other connections are
		 * closed through closeConnection.
		 */
		@Override
		public void releaseForSharing(Connection con) {
		}

		@Override
		public void closeConnection(Connection con, boolean rollback) throws SQLException {
			// main is never closed here, because its caller owns it. Each other connection closes
			// once, because a second remove returns false.
			if (con != main && others.remove(con)) {
				((DelegateConnection) con).close(rollback);
			}
		}

		@Override
		public boolean isMainConnection(Connection con) {
			return con == main;
		}

		@Override
		public kd.bos.xdb.datasource.DBType getDBType() {
			return main.getDBType();
		}

		@Override
		public int getHoldingConnections() {
			// Counts main plus the other connections opened and not yet closed.
			return 1 + others.size();
		}
	}
}
