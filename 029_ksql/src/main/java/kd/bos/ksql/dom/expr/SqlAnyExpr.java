/*
 * Holds the subquery of an ANY comparison, tagged ANY; the compared value is not stored here.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * ANY (subQuery).
 */
public class SqlAnyExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase subQuery;

	public SqlAnyExpr(SqlSelectBase subQuery) {
		super(ANY);
		this.subQuery = subQuery;
	}
}
