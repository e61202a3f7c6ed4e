/*
 * Reference-counts one XDataSource, created in the constructor. The creating route holds the first
 * reference, askForSharing adds one per further holder, and close drops one.
 */
package kd.bos.db.datasource;

import kd.bos.db.datasource.x.XDataSource;

/**
 * 路由的一个数据源: 配置与其连接池。连接串与用户相同的路由共用它, 每个共用者 close 一次,
 * 最后一个 close 时关闭连接池。
 */
public class DataSourceInfo implements AutoCloseable {

	private final String routeKey;
	private final DBConfig config;
	private final XDataSource xds;
	/**
	 * Number of holders; 0 means the pool is closed and can no longer be shared. For example,
	 * created (1) and shared twice (3), the pool shuts on the third close.
	 */
	private int refs = 1;

	DataSourceInfo(String routeKey, DBConfig config) {
		this.routeKey = routeKey;
		this.config = config;
		this.xds = new XDataSource(config);
	}

	/**
	 * 首先创建它的路由
	 */
	public String getRouteKey() {
		return routeKey;
	}

	public DBConfig getDBConfig() {
		return config;
	}

	public XDataSource getXDataSource() {
		return xds;
	}

	/**
	 * 可共用(连接串、用户与密码相同且未关闭)时登记一个共用者
	 */
	synchronized boolean askForSharing(DBConfig conf) {
		if (refs > 0 && config.canSharing(conf) && String.valueOf(config.getPassword()).equals(String.valueOf(conf.getPassword()))) {
			refs++;
			return true;
		}
		return false;
	}

	@Override
	public synchronized void close() {
		// The refs > 0 test keeps extra close calls from going negative or closing the pool a
		// second time.
		if (refs > 0 && --refs == 0) {
			DataSourceChangedLogger.log("close datasource: " + this);
			xds.close();
		}
	}

	@Override
	public String toString() {
		return routeKey + '#' + config.getId() + '#' + xds;
	}
}
