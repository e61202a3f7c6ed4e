/*
 * Wraps a SqlDelete so it can stand in a statement list under the DELETE code.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;

/**
 * A DELETE statement.
 */
public class SqlDeleteStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlDelete delete;

	public SqlDeleteStmt(SqlDelete delete) {
		super(DELETE);
		this.delete = delete;
	}
}
