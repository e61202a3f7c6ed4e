/*
 * Pluggable source of a connection holder; get() and set() share one process-wide provider kept in
 * ConnectionProviderHolder.
 */
package kd.bos.xdb.datasource;

import java.sql.SQLException;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * 用户可以自实现这个接口，提供连接持有者。
 *
 */
public interface ConnectionProvider {

	ParallelConnectionHolder getConnectionHolder();

	void close() throws SQLException;

	static ConnectionProvider get() {
		return ConnectionProviderHolder.dsp;
	}

	static void set(ConnectionProvider dsp) {
		ConnectionProviderHolder.dsp = dsp;
	}
}
