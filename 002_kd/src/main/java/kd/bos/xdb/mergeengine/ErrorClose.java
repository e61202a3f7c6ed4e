/*
 * Collects connections and statements, possibly from several threads, under one lock so they can
 * all be released together, with connections handed back through the shared connection holder.
 */
package kd.bos.xdb.mergeengine;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * 当出现异常时，把所有已经创建出来的ResultSet、Statement、Connection等对象关闭
 */
public class ErrorClose {
	private final ParallelConnectionHolder connectionHolder;
	private final Object lock = new Object();
	private List<Connection> conList = new ArrayList<>();
	private Set<Statement> stmtMap = new HashSet<>();

	public ErrorClose(ExecutionContext executionContext) {
		this.connectionHolder = executionContext.getConnectionHolder();
	}

	public void add(Connection con) {
		synchronized (lock) {
			conList.add(con);
		}
	}

	public void add(Statement stmt) {
		synchronized (lock) {
			stmtMap.add(stmt);
		}
	}

	/**
	 * Statements are closed before connections, and the connection loop runs in finally so
	 * connections are still released if closing a statement throws; each collection is emptied
	 * after its loop so a later call does not close the same objects again.
	 */
	public void close(boolean rollback) throws SQLException {
		synchronized (lock) {
			try {
				for (Statement stmt : stmtMap) {
					if (!stmt.isClosed()) {
						stmt.close();
					}
				}
				stmtMap.clear();
			} finally {
				for (Connection con : conList) {
					connectionHolder.closeConnection(con, rollback);
				}
				conList.clear();
			}
		}
	}
	
	public void clear() {
		stmtMap.clear();
		conList.clear();
	}

}
