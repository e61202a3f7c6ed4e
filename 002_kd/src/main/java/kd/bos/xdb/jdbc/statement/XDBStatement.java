/*
 * Singleton that creates plain forward-only, read-only JDBC statements using the caller's query
 * timeout and the configured fetch size. It registers each statement in the caller's AutoCloseSet,
 * which must not be null. Unlike the prepared variant, it does no SQL rewriting or metrics
 * collection.
 */
package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.xdb.AutoCloseSet;

public class XDBStatement extends AbstractStatement {

	static final XDBStatement statement = new XDBStatement();

	public static XDBStatement get(){
		return statement;
	}
	
	public Statement createStatement(AutoCloseSet autoCloseSet, Connection con, int queryTimeoutSeconds) throws SQLException {
		Statement stmt = con.createStatement(
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		stmt.setQueryTimeout(queryTimeoutSeconds);
		stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
		stmt.setFetchSize(config.getQueryFetchSize());
		autoCloseSet.add(stmt);
		return stmt;
	}
	
	
}
