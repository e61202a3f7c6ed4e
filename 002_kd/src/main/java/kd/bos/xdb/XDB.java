/*
 * Callers reach sharded execution through get(), which always returns XDBExecutor's shared
 * instance. query, update and execute each take one SQL with varargs parameters, while
 * executeBatch takes either one SQL with a list of parameter rows or several SQL strings.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Runs SQL on sharded tables: each statement is routed to its physical tables, run in parallel
 * and the results merged. XDBExecutor is the implementation.
 */
public interface XDB {

	static XDB get() {
		return XDBExecutor.instance;
	}

	boolean isSharding(String tableName);

	List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException;

	ResultSet query(String sql, Object... params) throws SQLException;

	int update(String sql, Object... params) throws SQLException;

	boolean execute(String sql, Object... params) throws SQLException;

	int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException;

	int[] executeBatch(String... sqls) throws SQLException;

	XDBManageContext withManageContext() throws SQLException;

	boolean atParallelThread();

	boolean existTable(String tableName) throws SQLException;

	String[] getExistShardingTables(String tableName) throws SQLException;

	/**
	 * The result is AutoCloseable, so the timeout can be scoped with try-with-resources.
	 */
	QueryTimeout timeout(int seconds);
}
