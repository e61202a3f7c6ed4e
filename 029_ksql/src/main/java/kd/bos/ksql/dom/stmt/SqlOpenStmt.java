/*
 * Holds the name of the cursor to open, which is set after construction.
 */
package kd.bos.ksql.dom.stmt;

/**
 * OPEN cursor.
 */
public class SqlOpenStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String curName;

	public SqlOpenStmt() {
		super(OPEN);
	}
}
