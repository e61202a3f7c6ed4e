/* Stand-in for the GBase JDBC driver's PSQLException (no registry serves that driver): an SQLException carrying an SQL state. */
package org.gbase.util;

import java.sql.SQLException;

public class PSQLException extends SQLException {
	private static final long serialVersionUID = 1L;

	public PSQLException(String msg, PSQLState state) {
		super(msg, state == null ? null : state.getState());
	}
}
