/*
 * Adds index-only facts to the name and column list inherited from PkInfo; all three are plain
 * mutable values.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * An index of a table: its name and columns in index order (from PkInfo), its type, whether it
 * is unique, and the statement the database reports for it.
 */
public class IndexInfo extends PkInfo {

	private String indexType;
	/**
	 * False until setUnique is called, so an index whose meta never set it reads as non-unique.
	 */
	private boolean unique;
	private String createIndexSql;

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public String getCreateIndexSql() {
		return createIndexSql;
	}

	public void setCreateIndexSql(String createIndexSql) {
		this.createIndexSql = createIndexSql;
	}
}
