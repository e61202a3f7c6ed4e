/*
 * Puts a connection that is outside a transaction back into auto-commit mode, changing it only
 * when auto-commit is off.
 */
package kd.bos.db.tx;

import java.sql.SQLException;

/**
 * Connection state that a transaction sets implicitly.
 */
public class TXImplicitObject {

	private TXImplicitObject() {
	}

	/**
	 * Outside a transaction a connection works in auto-commit mode, whatever a pool handed back.
	 */
	public static void initConnectSetImplicitOutOfTX(DelegateConnection con) throws SQLException {
		if (!con.inTX() && !con.getAutoCommit()) {
			con.setAutoCommit(true);
		}
	}
}
