/*
 * Wraps a select as an expression node, tagged QUERY, so a whole query can sit where a value is
 * expected.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * A subquery used as a value.
 */
public class QueryExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase subQuery;

	public QueryExpr(SqlSelectBase subQuery) {
		super(QUERY);
		this.subQuery = subQuery;
	}
}
