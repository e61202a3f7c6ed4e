/*
 * Carries a handler's result together with the connection, statement and result set behind it,
 * which stay open until Resource.closeWithConnection runs.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.tx.DelegateConnection;

/**
 * A handler's result, and the statement and result set still open behind it (null once closed).
 */
class QueryResult<T> {

	private final T result;

	private final Resource resource;

	QueryResult(T result, Resource resource) {
		this.result = result;
		this.resource = resource;
	}

	T getResult() {
		return result;
	}

	Resource getResource() {
		return resource;
	}

	/**
	 * Open JDBC objects of a query, closed in reverse order with their connection.
	 */
	static class Resource {

		private final DelegateConnection con;
		private final Statement stmt;
		private final ResultSet rs;
		/**
		 * Set on the first call so later calls return at once and nothing is closed twice; the
		 * method is synchronized so two threads cannot both pass the check.
		 */
		private boolean closed;

		Resource(DelegateConnection con, Statement stmt, ResultSet rs) {
			this.con = con;
			this.stmt = stmt;
			this.rs = rs;
		}

		synchronized void closeWithConnection() {
			if (closed) {
				return;
			}
			closed = true;
			// Each close sits in its own try and its SQLException is dropped, so a failing result
			// set still lets the statement and connection close.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
