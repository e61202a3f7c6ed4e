/*
 * Holds the parts of a column comment statement behind accessors, tagged COMMENT.
 */
package kd.bos.ksql.dom.stmt;

/**
 * COMMENT ON COLUMN [schema.]table.column IS 'comment'.
 */
public class SqlCommentStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	/**
	 * tableName, columnName and comment start null and are filled only through their setters, in
	 * any order.
	 */
	private String schema, tableName, columnName, comment;

	public SqlCommentStmt() {
		super(COMMENT);
	}

	public String getSchema() {
		return schema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
