/*
 * Turns SQL text into a Druid statement for sharding in up to three stages. parse1 parses exactly
 * one statement. parse2 runs an extracting visitor and then a merging visitor, re-parsing whenever
 * either one rewrites the SQL. parse3 swaps an aliased DELETE target for its real table and
 * resolves names. parse chains stages one and three and skips parameter extraction. Each parse
 * bumps the action metrics when they are enabled.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.repository.SchemaRepository;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * sql解析
 */
public class SQLParser {
	
	
	/**
	 * Passed as keepComments, so SQL comments are dropped from the parsed tree.
	 */
	private static final boolean KEEP_COMMENTS = false;
	
	
	public static StatementInfo parse(boolean isShardingSQL, String sql, Object... params) {
		StatementInfo stmtInfo = parse1_stmtInfo(isShardingSQL, sql, params);
		return parse3_resolveObject(stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo());
	}

	
	public static SQLStatement parse1_stmt(String sql) {
		String dbType;
		// With KSQL enabled the text is always parsed as MySQL, whatever the real database is.
		// Otherwise the current connection's type id must match a Druid DbType constant name, or
		// valueOf throws.
		if (XDBConfig.get().isUseKSQL()) {
			dbType = DBType.mysql.getId();
		} else {
			dbType = ConnectionProvider.get().getConnectionHolder().getDBType().getId();
		}
		
		List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.valueOf(dbType), KEEP_COMMENTS);
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().incParseSQLTimes();
		}
		
		// Empty input and multi-statement input are both rejected.
		if (stmts.size() != 1) {
			throw new UnsupportedStatementException(  BosRes.get("bos-xdb", "SQLParser_1", "分片仅支持执行单条语句:{0}",new Object[] { sql }) );
		}
		return stmts.get(0);
	}

	
	public static StatementInfo parse1_stmtInfo(boolean isShardingSQL, String sql, Object... params) {
		return new StatementInfo(new SQLInfo(sql, params, isShardingSQL), parse1_stmt(sql));
	}
	
	
	/**
	 * 抽取额外的参数: 当sql出现大量的不规则in,not in子句时, 求出这些子句的参数并插入到原参数数组
	 * @param ep
	 * @param stmt
	 * @param sql
	 * @param params
	 * @return
	 */
	public static Ternary<SQLStatement, SQLInfo, Boolean> parse2_extractParameter(ExtractParameterPosition ep, SQLStatement stmt, String sql, Object... params) {
		// Set to true if either visitor rewrites the SQL.
		boolean parameterChanged = false;
		SQLExtractParameterVisitor extractor = new SQLExtractParameterVisitor(params, ep);
		stmt.accept(extractor);
		
		MetricsCollector mc = MetricsCollector.getCurrent();
		boolean actionMetricEnabled = mc.isActionMetricEnabled();
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(extractor.getExtractNewParameterCount());
		}
		
		SQLInfo sqlInfo = extractor.getSQLInfo();
		if (extractor.isExtractNewParameter()) {
			parameterChanged = true;
			// The rewritten text no longer matches the old tree, so it is parsed again in the same
			// dialect and the first statement is kept.
			stmt = SQLUtils.parseStatements(sqlInfo.getSql(), stmt.getDbType(), KEEP_COMMENTS).get(0); // 重新解析语句
			params = sqlInfo.getParams();
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}
		
		// Runs over the re-parsed statement and the new parameters when the extractor changed
		// them, and over the originals otherwise.
		SQLMergeParameterVisitor merger = new SQLMergeParameterVisitor(params);
		stmt.accept(merger);
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(merger.getExtractNewParameterCount());
		}
		// Always replaces the extractor's SQLInfo, even when the merger adds nothing, so the
		// result carries the merger's view.
		sqlInfo = merger.getSQLInfo();
		if (merger.isExtractNewParameter()) {
			parameterChanged = true;
			stmt = SQLUtils.parseStatements(sqlInfo.getSql(), stmt.getDbType(), KEEP_COMMENTS).get(0); // 重新解析语句
			params = sqlInfo.getParams();
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}
		
		// Returns the final statement, its SQL and parameters, and whether any rewrite happened.
		return new Ternary<SQLStatement, SQLInfo, Boolean>(stmt, sqlInfo, parameterChanged);
	}
	
	
	/**
	 * 解析sql对象: 如删除alias的from
	 * @param stmt
	 * @param sqlInfo
	 * @return
	 */
	public static StatementInfo parse3_resolveObject(SQLStatement stmt, SQLInfo sqlInfo) {
		// 解析sql对象
		if (stmt instanceof SQLDeleteStatement) {
			// Done before resolving, so resolution binds names to the real table rather than to
			// the alias.
			replaceDeleteAliasAsFromTable((SQLDeleteStatement) stmt);
		}

		SchemaRepository repository = new SchemaRepository(stmt.getDbType());
		// Resolution fills in the owner objects that ConditionInfo reads through
		// getResolvedOwnerObject.
		repository.resolve(stmt);
		return new StatementInfo(sqlInfo, stmt);
	}

	
	/**
	 * 若为删除单表, 且存在表别名时, 删除需要使用真实的表名
	 *
	 * @param stmt
	 *            delete语句
	 */
	private static void replaceDeleteAliasAsFromTable(SQLDeleteStatement stmt) {
		// Without a FROM clause the target is already a real table, so nothing is replaced.
		if (stmt.getFrom() == null) {
			return;
		}
		SQLTableSource deleteAliasTable = stmt.getTableSource();
		// For DELETE t FROM tbl t, the target text t is looked up in FROM and tbl t becomes the
		// target. If no match is found, an exception is thrown.
		String deleteAlias = deleteAliasTable.toString();
		SQLTableSource realDeleteTable = stmt.getFrom().findTableSource(deleteAlias);
		if (realDeleteTable != null) {
			stmt.setTableSource(realDeleteTable);
		} else {
			throw new IllegalArgumentException(  BosRes.get("bos-xdb", "SQLParser_2", "delete语句语法错误，from中未找到删除的表{0}:{1}",new Object[] { deleteAliasTable, stmt }) );
		}
	}
}
