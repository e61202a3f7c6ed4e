/*
 * A FROM item naming one table, with an optional locking hint.
 */
package kd.bos.ksql.dom;

/**
 * A named table; lockingHint is a WITH (...) table hint such as NOLOCK.
 */
public class SqlTableSource extends SqlTableSourceBase {
	private static final long serialVersionUID = 1L;

	public String name;
	public String lockingHint;

	public SqlTableSource(String name) {
		this.name = name;
	}

	/** The table name as written. */
	public String getOrgName() {
		return name;
	}

	/** A table variable or temporary table: @name or #name. */
	public boolean isVariableTable() {
		// Only the first character counts: "#tmp" and "@t" are variable tables, "t#" is not, and a
		// null name gives false.
		return name != null && (name.startsWith("@") || name.startsWith("#"));
	}
}
