/*
 * A loop exit statement that carries nothing but its BREAK code.
 */
package kd.bos.ksql.dom.stmt;

/**
 * BREAK.
 */
public class SqlBreakStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlBreakStmt() {
		super(BREAK);
	}
}
