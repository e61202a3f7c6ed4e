/*
 * Holds only the name of the table whose columns are listed, tagged SHOW_COLUMNS.
 */
package kd.bos.ksql.dom.stmt;

/**
 * SHOW COLUMNS FROM tableName.
 */
public class SqlShowColumnsStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String tableName;

	public SqlShowColumnsStmt(String tableName) {
		super(SHOW_COLUMNS);
		this.tableName = tableName;
	}
}
