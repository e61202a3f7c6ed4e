/*
 * Wraps a nested query as a FROM item; its alias and subQueries come from SqlTableSourceBase.
 */
package kd.bos.ksql.dom;

/**
 * (subQuery) alias in FROM.
 */
public class SqlSubQueryTableSource extends SqlTableSourceBase {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase subQuery;

	public SqlSubQueryTableSource(SqlSelectBase subQuery) {
		this.subQuery = subQuery;
	}
}
