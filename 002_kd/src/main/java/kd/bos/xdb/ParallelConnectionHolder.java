/*
 * Defines how parallel work obtains per-database connections, hands shared ones back and closes
 * them. AutoCloseSet closes each connection it gathered through closeConnection.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

public interface ParallelConnectionHolder {

	/**
	 * 获取一个分库的连接(master或slave)
	 */
	Connection requireConnection(boolean master, boolean shareable, String dbName) throws SQLException;

	/**
	 * 释放共享的连接
	 */
	void releaseForSharing(Connection con);

	/**
	 * AutoCloseSet calls this for every registered connection, passing its own rollback flag
	 * unchanged.
	 */
	void closeConnection(Connection con, boolean rollback) throws SQLException;

	/**
	 * 辨认一个连接是否为主连接
	 */
	boolean isMainConnection(Connection con);

	/**
	 * 获取数据库类型
	 */
	DBType getDBType();

	/**
	 * 获取占用物理连接的数量
	 */
	int getHoldingConnections();
}
