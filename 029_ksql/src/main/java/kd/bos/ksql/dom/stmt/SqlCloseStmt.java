/*
 * Holds the name of the cursor to close, which is set after construction.
 */
package kd.bos.ksql.dom.stmt;

/**
 * CLOSE cursor.
 */
public class SqlCloseStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String curName;

	public SqlCloseStmt() {
		super(CLOSE);
	}
}
