/*
 * Pairs SQL text with its parameters; the array is kept and returned as given, so a change to it
 * is seen by every holder.
 */
package kd.bos.db.extract;

/**
 * One physical query that a SQL turns into (one per sharding table, or the SQL itself).
 */
public class ExtractQuery {

	private final String sql;
	private final Object[] params;

	public ExtractQuery(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String toString() {
		return sql;
	}
}
