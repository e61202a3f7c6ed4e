/*
 * Passes a login connection back unchanged; the hook registers no extension and alters nothing.
 */
package kd.bos.ksql.extension;

import java.sql.Connection;

/**
 * KSQL 对连接的扩展处理。本树中没有登记的扩展, 管理中心登录库的连接原样交回。
 */
public class KSQLExtensionsRegister {

	private KSQLExtensionsRegister() {
	}

	public static Connection handleLoginConnectionAfterInit(Connection connection) {
		return connection;
	}
}
