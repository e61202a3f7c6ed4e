/*
 * Stands for a loop's continue statement and carries only its CONTINUE type code.
 */
package kd.bos.ksql.dom.stmt;

/**
 * CONTINUE.
 */
public class SqlContinueStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlContinueStmt() {
		super(CONTINUE);
	}
}
