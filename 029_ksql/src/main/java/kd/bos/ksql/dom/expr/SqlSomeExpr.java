/*
 * Holds the subquery of a SOME comparison, tagged SOME; the compared value is not stored here.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * SOME (subQuery).
 */
public class SqlSomeExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase subQuery;

	public SqlSomeExpr(SqlSelectBase subQuery) {
		super(SOME);
		this.subQuery = subQuery;
	}
}
