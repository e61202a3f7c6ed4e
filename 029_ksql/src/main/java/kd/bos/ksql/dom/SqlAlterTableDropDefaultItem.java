/*
 * Names only the column whose default is dropped; unlike the add-default item, it carries no
 * value.
 */
package kd.bos.ksql.dom;

/**
 * ALTER TABLE ... DROP DEFAULT FOR columnName.
 */
public class SqlAlterTableDropDefaultItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String columnName;

	public SqlAlterTableDropDefaultItem(String columnName) {
		this.columnName = columnName;
	}
}
