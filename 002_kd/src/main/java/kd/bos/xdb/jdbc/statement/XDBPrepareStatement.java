/*
 * Singleton that prepares forward-only, read-only statements for queries. First it strips the
 * no-sharding hint from the SQL. It then translates the SQL with the KSQL dialect unless config
 * reports isUseKSQL. It records the final SQL with the metrics collector when action metrics are
 * on. Finally it applies the caller's timeout and the configured fetch size. Each overload
 * registers the statement with either an AutoCloseSet or an ErrorClose; neither checks for null.
 */
package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class XDBPrepareStatement extends AbstractStatement {

	static final XDBPrepareStatement statement = new XDBPrepareStatement();

	public static XDBPrepareStatement get(){
		return statement;
	}

	public PreparedStatement prepareStatement(AutoCloseSet autoCloseSet, Connection con, String sql, int queryTimeoutSeconds, MetricsCollector mc) throws SQLException {
		PreparedStatement stmt = prepareStatement(con, sql, queryTimeoutSeconds, mc);
		autoCloseSet.add(stmt);
		return stmt;
	}
	
	public PreparedStatement prepareStatement(ErrorClose errorClose, Connection con, String sql, int queryTimeoutSeconds, MetricsCollector mc) throws SQLException {
		PreparedStatement stmt = prepareStatement(con, sql, queryTimeoutSeconds, mc);
		errorClose.add(stmt);
		return stmt;
	}

	public PreparedStatement prepareStatement(Connection con, String sql, int queryTimeoutSeconds, MetricsCollector mc) throws SQLException {
		sql = markDialectSQL(sql);
		// The SQL is collected after rewriting, so metrics show the text actually sent to the
		// driver.
		if(mc.isActionMetricEnabled()) {
			mc.collectSQL(sql);
		}
		PreparedStatement stmt = con.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		stmt.setQueryTimeout(queryTimeoutSeconds);
		stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
		stmt.setFetchSize(config.getQueryFetchSize());
		return stmt;
	}
	
	private String markDialectSQL(String sql) {
		// The hint is removed in both branches below.
		sql = NoShardingHint.removeNoShardingSQL(sql);
		// When isUseKSQL is true the SQL is returned untranslated; only false runs KSQL.dialect.
		if(config.isUseKSQL()) {
			return sql;
		}
		return KSQL.dialect(sql);
	}
	
}
