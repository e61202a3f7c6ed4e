/*
 * Serializable description of an index: its name and its fields in order, each with a sort type.
 */
package kd.bos.db;

import java.io.Serializable;
import java.util.List;

/**
 * 表索引信息：索引名及其按顺序的字段
 */
public class IndexInfo implements Serializable {

	private static final long serialVersionUID = -4717651823470178406L;

	private final String indexName;
	/**
	 * Kept as given, so addIndexFieldInfo writes into the caller's list. That list must therefore
	 * be modifiable.
	 */
	private final List<IndexFieldInfo> indexFieldInfos;

	public IndexInfo(String indexName, List<IndexFieldInfo> indexFieldInfos) {
		this.indexName = indexName;
		this.indexFieldInfos = indexFieldInfos;
	}

	public String getIndexName() {
		return indexName;
	}

	public List<IndexFieldInfo> getIndexFieldInfos() {
		return indexFieldInfos;
	}

	public void addIndexFieldInfo(IndexFieldInfo info) {
		indexFieldInfos.add(info);
	}

	@Override
	public String toString() {
		// The name is followed directly by the list's text, for example "idx_a[fa ASC, fb DESC]"
		// for an ArrayList.
		return indexName + indexFieldInfos;
	}

	/**
	 * 索引字段及其排序(ASC/DESC)
	 */
	public static class IndexFieldInfo implements Serializable {

		private static final long serialVersionUID = 5125040716455430627L;

		private final String fieldName;
		/**
		 * The sort type is stored as passed and is not checked against ASC or DESC.
		 */
		private final String sortType;

		public IndexFieldInfo(String fieldName, String sortType) {
			this.fieldName = fieldName;
			this.sortType = sortType;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getSortType() {
			return sortType;
		}

		@Override
		public String toString() {
			return fieldName + ' ' + sortType;
		}
	}
}
