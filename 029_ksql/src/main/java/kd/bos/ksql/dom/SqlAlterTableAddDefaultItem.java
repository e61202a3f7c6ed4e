/*
 * Pairs the target column's name with its default value expression. Both fields are public and can
 * be replaced after construction.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * ALTER TABLE ... ADD DEFAULT value FOR columnName.
 */
public class SqlAlterTableAddDefaultItem extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String columnName;
	public SqlExpr value;

	public SqlAlterTableAddDefaultItem(String columnName, SqlExpr value) {
		this.columnName = columnName;
		this.value = value;
	}
}
