/*
 * Holds the target label's name, which is set after construction.
 */
package kd.bos.ksql.dom.stmt;

/**
 * GOTO label.
 */
public class SqlGotoStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String name;

	public SqlGotoStmt() {
		super(GOTO);
	}
}
