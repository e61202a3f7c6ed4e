/*
 * Wraps a SqlUpdate so it can stand in a statement list under the UPDATE code.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlUpdate;

/**
 * An UPDATE statement.
 */
public class SqlUpdateStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlUpdate update;

	public SqlUpdateStmt(SqlUpdate update) {
		super(UPDATE);
		this.update = update;
	}
}
