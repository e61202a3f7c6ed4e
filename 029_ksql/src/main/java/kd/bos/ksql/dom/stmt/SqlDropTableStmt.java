/*
 * Holds the table name as used and as originally written, plus the drop keyword's spelling. The
 * last two are final and fixed at construction.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP TABLE tableName.
 */
public class SqlDropTableStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String tableName;
	private final String orgTableName;
	private final String dropWord;

	public SqlDropTableStmt(String tableName, String orgTableName, String dropWord) {
		super(DROP_TABLE);
		this.tableName = tableName;
		this.orgTableName = orgTableName;
		this.dropWord = dropWord;
	}
}
