/*
 * Static entry point for database work. Each call opens a trace span named after the operation,
 * hands the work to one shared DBImpl, and closes the span through try-with-resources once the
 * call returns. The xdb switch lives here as a volatile flag. A configuration observer keeps it in
 * step with "xdb.enable", and DBImpl reads it to decide whether sharded SQL goes through xdb. Id
 * generation only forwards to ID.
 */
package kd.bos.db;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

/**
 * 数据库访问入口：按路由(DBRoute)查询、更新、执行 sql。参数按位置绑定到 ?，可以是 SqlParameter。
 * 当前线程在事务(TX)内时，sql 在事务的连接上执行，随事务提交或回滚；否则自动提交。
 */
public final class DB {

	private static final String tracer_type = "DB";

	/**
	 * Volatile because the observer callback may write it on another thread while request threads
	 * read it.
	 */
	private static volatile boolean xdbEnable = false;

	static {
		// Registers a callback that stores each new value of xdb.enable. The field's current value
		// is passed as the starting value.
		ConfigurationUtil.observeBoolean("xdb.enable", xdbEnable, v -> xdbEnable = (Boolean) v);
	}

	/**
	 * Created during class initialization, after the observer above has been registered.
	 */
	private static final DBImpl impl = new DBImpl();

	private DB() {
	}

	public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
		// Null params: the SQL must have no ? placeholders.
		return query(dbRoute, sql, null, rh);
	}

	public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
		// The span closes only after the handler has read the rows and returned its result.
		try (TraceSpan ts = Tracer.create(tracer_type, "query")) {
			return impl.query(dbRoute, sql, params, rh, ts);
		}
	}

	/**
	 * @return 更新的行数
	 */
	public static int update(DBRoute dbRoute, String sql, Object[] params) {
		try (TraceSpan ts = Tracer.create(tracer_type, "update")) {
			// Null temp table list: there is nothing for DBImpl to release afterwards.
			return impl.update(dbRoute, sql, params, ts, null);
		}
	}

	public static boolean execute(DBRoute dbRoute, String sql) {
		return execute(dbRoute, sql, null);
	}

	public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
		try (TraceSpan ts = Tracer.create(tracer_type, "execute")) {
			return impl.execute(dbRoute, sql, params, ts, null);
		}
	}

	public static boolean execute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
		// Runs the builder's SQL with the builder's parameters, bound by position.
		return execute(dbRoute, sqlBuilder.getSQL(), sqlBuilder.getParams());
	}

	/**
	 * 同一 sql 按多组参数批量执行
	 *
	 * @return 每组参数更新的行数
	 */
	public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		try (TraceSpan ts = Tracer.create(tracer_type, "executeBatch")) {
			// DBImpl returns an empty array for a null or empty list without taking a connection.
			return impl.executeBatch(dbRoute, sql, paramsList, ts, null);
		}
	}

	/**
	 * The rows as a DataSet that reads the open result set; closing the DataSet gives back the
	 * connection.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
		return queryDataSet(algoKey, dbRoute, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet")) {
			// The span ends at the return, even though the DataSet still holds the connection
			// until it is closed.
			return impl.queryDataSet(algoKey, dbRoute, sql, params, null, ts);
		}
	}

	/**
	 * A batch of parameter rows for one sql; closing it gives back the connection.
	 */
	public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
		try (TraceSpan ts = Tracer.create(tracer_type, "prepareBatch")) {
			// The span ends here, while the batch keeps its connection until it is closed.
			return impl.prepareBatch(dbRoute, sql, ts, null);
		}
	}

	public static DBType getDBType(DBRoute dbRoute) {
		return impl.getDBType(dbRoute);
	}

	public static boolean exitsTable(DBRoute dbRoute, String tableName) {
		// "exits" is spelled as the method name stands. This variant maps sharding tables, unlike
		// exitsTableForManager.
		try (TraceSpan ts = Tracer.create(tracer_type, "exitsTable")) {
			return impl.exitsTable(dbRoute, tableName, ts);
		}
	}

	/**
	 * Looks the name up as given, without mapping a sharding table to its snapshot.
	 */
	public static boolean exitsTableForManager(DBRoute dbRoute, String tableName) {
		try (TraceSpan ts = Tracer.create(tracer_type, "exitsTableForManager")) {
			return impl.exitsTableForManger(dbRoute, tableName, ts);
		}
	}

	/**
	 * 全局唯一的长整型 id(kd.bos.id.ID)
	 */
	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	public static long[] genGlobalLongIds(int count) {
		// Returns count ids from ID in one call.
		return ID.genLongIds(count);
	}

	/**
	 * A new id for a row of the table (the global long id; the table name does not change it).
	 */
	public static long genLongId(String tableName) {
		return ID.genLongId();
	}

	/**
	 * genLongId as text.
	 */
	public static String genStringId(String tableName) {
		return String.valueOf(ID.genLongId());
	}

	/**
	 * Whether sharded tables (xdb) are on: the setting xdb.enable, false by default.
	 */
	public static boolean isXDBEnable() {
		return xdbEnable;
	}

	/**
	 * Runs callable with the xdb context of the route bound to this thread, so that xdb's table
	 * manager and executor work on the route's connections.
	 */
	public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute dbRoute, boolean readOnly,
			Callable<T> callable) throws Exception {
		// DBImpl takes the route's connection from TX, runs callable inside the xdb context, and
		// closes the connection afterwards, also when callable throws.
		return impl.callWithExtContext(dbRoute, readOnly, callable);
	}
}
