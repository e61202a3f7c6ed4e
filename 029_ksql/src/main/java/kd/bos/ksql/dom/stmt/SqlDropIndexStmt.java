/*
 * Holds the table and index names of an index drop. The constructor receives them separately
 * rather than splitting one string.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP INDEX tableName.indexName.
 */
public class SqlDropIndexStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String tableName;
	public String indexName;
	/**
	 * Drop word and original spellings; each is null until its setter runs.
	 */
	private String dropWord, orgIndexName, orgTableName;

	public SqlDropIndexStmt(String tableName, String indexName) {
		super(DROP_INDEX);
		this.tableName = tableName;
		this.indexName = indexName;
	}

	public void setDropWord(String dropWord) {
		this.dropWord = dropWord;
	}

	public void setOrgIndexName(String orgIndexName) {
		this.orgIndexName = orgIndexName;
	}

	public void setOrgTableName(String orgTableName) {
		this.orgTableName = orgTableName;
	}
}
