/*
 * Gathers the connections and statements opened for one parallel run so they can be closed
 * together. Each instance takes a process-wide sequence number as its parallel id and keeps the
 * connection holder current at construction. close shuts statements before connections and passes
 * the rollback flag through to the holder.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.datasource.ConnectionProvider;

public class AutoCloseSet {

	private final static AtomicInteger parallelSeq = new AtomicInteger();

	private final int parallelId;
	private final ParallelConnectionHolder connectionHolder;

	public AutoCloseSet() {
		// getAndIncrement gives the first instance id 0, and every later one gets a distinct,
		// higher id.
		parallelId = parallelSeq.getAndIncrement();
		connectionHolder = ConnectionProvider.get().getConnectionHolder();
	}

	public int parallelId() {
		return parallelId;
	}

	private final Object lock = new Object();
	private List<Connection> conList = new ArrayList<>();
	/**
	 * A HashSet, so registering the same statement twice keeps one entry and closes it once.
	 */
	private Set<Statement> stmtMap = new HashSet<>();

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

	public void close(boolean rollback) throws SQLException {
		synchronized (lock) {
			// On rollback, the current cache is marked as rolled back only when it is a
			// RollbackableCache; other cache types are left as they are.
			if (rollback) {
				Cache cc = CacheContext.get().getCurrentCache();
				if (cc instanceof RollbackableCache) {
					((RollbackableCache) cc).setRollbacked(true);
				}
			}
			// Statements close before their connections. The finally block still hands every
			// connection to the holder when a statement close throws, and that exception then
			// propagates.
			try {
				for (Statement stmt : stmtMap) {
					if (!stmt.isClosed())
						stmt.close();
				}
				stmtMap.clear();
			} finally {
				for (Connection con : conList)
					connectionHolder.closeConnection(con, rollback);
				conList.clear();
			}
		}
	}

	/**
	 * Drops both collections without closing anything, so anything still registered must have been
	 * closed elsewhere.
	 */
	public void clear() {
		stmtMap.clear();
		conList.clear();
	}
}
