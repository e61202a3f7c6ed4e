/*
 * Hands out JDBC connections for concurrent SQL. One main connection, made in the constructor, is
 * owned by at most one thread at a time and tracked in busyMainCon. Requests that allow it may
 * instead get an extra connection, either reused from the free list or newly created by the
 * subclass. Releasing the main connection frees it and wakes waiters, while releasing an extra one
 * moves it back to the free list. closeConnection drops one reference and closes an extra
 * connection when its count hits zero. Subclasses supply creation, closing and rollback.
 */
package kd.bos.xdb.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 提供根据情况创建非主连接并发执行SQL语句的机制。
 */
public abstract class AbstractParallelConnectionHolder implements ParallelConnectionHolder {
	private Object lock = new Object();//协调操作
	private Connection mainCon;//主连接
	/**
	 * Holds the owning thread, or null when free, and is also the monitor that waiters block on.
	 */
	private AtomicReference<Thread> busyMainCon = new AtomicReference<Thread>();//正在使用的主连接
	private LinkedList<Connection> freeQueryConList = new LinkedList<Connection>();//已分配的空闲的非主连接
	private LinkedList<Connection> busyQueryConList = new LinkedList<Connection>();//正在使用的非主连接
	/**
	 * Counts outstanding hand-outs of each extra connection; reuse from the free list raises it.
	 */
	private Map<Connection, AtomicInteger> queryConRefMap = new HashMap<Connection, AtomicInteger>();//非主连接的引用计数

	public AbstractParallelConnectionHolder() throws SQLException {
		this.mainCon = createConnection(true, null);//保留主连接
	}

	@Override
	public Connection requireConnection(boolean forManager, boolean canUseNoneMainConnection, String querySQL) throws SQLException {
		if (forManager || !canUseNoneMainConnection) {
			return waitForMainConnection();
		}
		// The main connection is preferred: it is taken when free or reused when this thread
		// already owns it, so a thread never waits on itself.
		synchronized (this.busyMainCon) {
			Thread currentThread = Thread.currentThread();
			Thread thread = this.busyMainCon.get();
			if (thread == null) {// find main connection
				this.busyMainCon.set(currentThread);
				return mainCon;
			} else if (thread == currentThread) {// itself already hold main connection
				return mainCon;
			}
		}// check level one
		synchronized (this.lock) {
			if (!freeQueryConList.isEmpty()) {// steal from cache
				Connection con = freeQueryConList.poll();
				busyQueryConList.add(con);
				queryConRefMap.get(con).incrementAndGet();
				return con;
			} else {
				// The subclass may return the main connection itself; that is not tracked here and
				// falls through to waiting for the main connection.
				Connection con = createConnection(false, querySQL);
				if (con != mainCon) {
					busyQueryConList.add(con);
					queryConRefMap.put(con, new AtomicInteger(1));
					return con;
				}
			}// else: create main connection
		}// check level two
		return waitForMainConnection();
	}

	// wait until the main connection is free or held by the current thread
	private Connection waitForMainConnection() {
		Thread currentThread = Thread.currentThread();
		synchronized (this.busyMainCon) {
			try {
				Thread thread = this.busyMainCon.get();
				// The loop re-checks after each wake-up, since notifyAll wakes every waiter but
				// only one can claim the connection.
				while (thread != null && thread != currentThread) {// else: main connection is free
					busyMainCon.wait();
					thread = this.busyMainCon.get();
				}
			} catch (InterruptedException e) {
				throw ExceptionUtil.wrap(e);
			}
			busyMainCon.set(currentThread);
			return mainCon;
		}
	}

	@Override
	public void releaseForSharing(Connection con) {
		if (con == mainCon) {
			synchronized (busyMainCon) {
				busyMainCon.set(null);
				busyMainCon.notifyAll();
			}
		} else {
			synchronized (lock) {
				// 归还给缓存池
				busyQueryConList.remove(con);
				freeQueryConList.add(con);
			}
		}
	}

	@Override
	public void closeConnection(Connection con, final boolean rollback) throws SQLException {
		boolean main = (con == mainCon);
		try {
			if (rollback) {
				rollbackConnection(main, con);
			}
		} finally {
			if (main) {
				synchronized (busyMainCon) {
					busyMainCon.set(null);
					busyMainCon.notifyAll();
				}
			} else {
				synchronized (lock) {
					// 释放一个引用,如果引用为0,则关闭
					if (queryConRefMap.get(con).decrementAndGet() == 0) {
						closeConnection(false, con);
						freeQueryConList.remove(con);
					}
				}
			}
		}	
	}

	@Override
	public boolean isMainConnection(Connection con) {
		return con == mainCon;
	}

	@Override
	public int getHoldingConnections() {
		synchronized (lock) {
			return freeQueryConList.size() + busyQueryConList.size() + 1;
		}
	}

	protected abstract Connection createConnection(boolean isMain, String querySQL) throws SQLException;

	protected abstract void closeConnection(boolean isMain, Connection con) throws SQLException;
	
	protected abstract void rollbackConnection(boolean isMain, Connection con) throws SQLException;

}
