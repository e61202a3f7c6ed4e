/*
 * Wraps one Druid pool built from a DBConfig and passes the DataSource methods through to it. The
 * constructor merges default, configured and config-given properties before Druid sees them, and
 * close shuts the pool. DataSourceInfo owns each instance, and DataSourceManager reads its counts
 * and status.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import kd.bos.db.datasource.DBConfig;

/**
 * 一个数据库配置的连接池(Druid)。jdbc:ksql: 连接串经 KSQL 驱动, 连接翻译 KSQL。
 */
public class XDataSource implements DataSource, AutoCloseable {

	private static final String KSQL_URL_PREFIX = "jdbc:ksql:";
	private static final String KSQL_DRIVER = "kd.bos.ksql.shell.Driver";

	private final DruidDataSource ds;

	public XDataSource(DBConfig config) {
		Properties ps = new Properties();
		// 默认值在前, 配置的连接池属性覆盖之
		ps.setProperty("maxWait", "60000");
		// 无校验语句, 不做空闲校验
		ps.setProperty("testWhileIdle", "false");
		// Configured properties override the two defaults set above.
		ps.putAll(config.getProperties());
		// URL, user and password come from DBConfig after the merge, so they override same-named
		// configured entries. A null user or password leaves the configured value in place.
		ps.setProperty("url", config.getUrl());
		if (config.getUser() != null) {
			ps.setProperty("username", config.getUser());
		}
		if (config.getPassword() != null) {
			ps.setProperty("password", config.getPassword());
		}
		// A KSQL URL gets the KSQL driver only when no driverClassName was configured.
		if (config.getUrl().startsWith(KSQL_URL_PREFIX) && !ps.containsKey("driverClassName")) {
			ps.setProperty("driverClassName", KSQL_DRIVER);
		}
		ds = new DruidDataSource();
		try {
			// Druid errors are rethrown as IllegalArgumentException carrying the config's
			// toString, which holds no password.
			DruidDataSourceFactory.config(ds, ps);
		} catch (SQLException e) {
			throw new IllegalArgumentException("datasource config error: " + config, e);
		}
		// The pool name is the config id; it appears in toString and so keys the entries of
		// dumpDetailStatus.
		ds.setName(config.getId());
	}

	/**
	 * Changes only the pool's password; the DBConfig keeps its own value.
	 */
	public void setPassword(String password) {
		ds.setPassword(password);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return ds.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return ds.getConnection(username, password);
	}

	public int getActiveCount() {
		return ds.getActiveCount();
	}

	public int getMaxActive() {
		return ds.getMaxActive();
	}

	/**
	 * 连接池状态: pooMaxActive, activeCount, waitCount, poolingCount (Integer), url
	 */
	public Map<String, Object> getStatus() {
		// Consumers read these keys by name, including the pooMaxActive spelling, so renaming one
		// changes what they see.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("url", ds.getUrl());
		map.put("pooMaxActive", ds.getMaxActive());
		map.put("activeCount", ds.getActiveCount());
		map.put("waitCount", ds.getWaitThreadCount());
		map.put("poolingCount", ds.getPoolingCount());
		return map;
	}

	@Override
	public void close() {
		ds.close();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return ds.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping to XDataSource or an interface it implements returns this; any other type
		// goes to the Druid pool.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return ds.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || ds.isWrapperFor(iface);
	}

	@Override
	public String toString() {
		return ds.getName() + '@' + ds.getUrl();
	}
}
