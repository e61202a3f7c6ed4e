/*
 * Holds only the name of the table to truncate, tagged TRUNCATE_TABLE.
 */
package kd.bos.ksql.dom.stmt;

/**
 * TRUNCATE TABLE tableName.
 */
public class SqlTrancateTableStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String tableName;

	public SqlTrancateTableStmt(String tableName) {
		super(TRUNCATE_TABLE);
		this.tableName = tableName;
	}
}
