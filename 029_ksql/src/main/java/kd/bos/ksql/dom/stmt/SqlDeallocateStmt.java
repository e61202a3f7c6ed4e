/*
 * Holds the name of the cursor to release, which is set after construction.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DEALLOCATE cursor.
 */
public class SqlDeallocateStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String curName;

	public SqlDeallocateStmt() {
		super(DEALLOCATE);
	}
}
