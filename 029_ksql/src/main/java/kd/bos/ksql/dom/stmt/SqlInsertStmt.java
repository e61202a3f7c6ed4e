/*
 * Wraps a SqlInsert so it can stand in a statement list under the INSERT code.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;

/**
 * An INSERT statement.
 */
public class SqlInsertStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlInsert insert;

	public SqlInsertStmt(SqlInsert insert) {
		super(INSERT);
		this.insert = insert;
	}
}
