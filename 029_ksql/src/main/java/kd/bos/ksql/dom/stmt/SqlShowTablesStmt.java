/*
 * Carries nothing but its SHOW_TABLES type code.
 */
package kd.bos.ksql.dom.stmt;

/**
 * SHOW TABLES.
 */
public class SqlShowTablesStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public SqlShowTablesStmt() {
		super(SHOW_TABLES);
	}
}
