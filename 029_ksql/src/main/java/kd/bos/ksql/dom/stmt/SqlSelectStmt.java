/*
 * Wraps a select so it can stand in a statement list under the SELECT code.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * A query statement.
 */
public class SqlSelectStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase select;

	public SqlSelectStmt(SqlSelectBase select) {
		super(SELECT);
		this.select = select;
	}
}
