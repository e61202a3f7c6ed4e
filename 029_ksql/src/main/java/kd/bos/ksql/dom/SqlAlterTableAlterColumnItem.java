/*
 * Wraps a column's whole new definition, so its type, nullability and default travel together.
 */
package kd.bos.ksql.dom;

/**
 * ALTER TABLE ... ALTER COLUMN columnDef.
 */
public class SqlAlterTableAlterColumnItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public SqlColumnDef columnDef;

	public SqlAlterTableAlterColumnItem(SqlColumnDef columnDef) {
		this.columnDef = columnDef;
	}
}
