/*
 * Immutable pairing of a column name with its direction: asc true means ascending, false
 * descending.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * One column of an index or key with its sort order.
 */
public class IndexColumnString {

	private final String column;
	private final boolean asc;

	public IndexColumnString(String column, boolean asc) {
		this.column = column;
		this.asc = asc;
	}

	public String getColumn() {
		return column;
	}

	public boolean isAsc() {
		return asc;
	}
}
