/*
 * Holds the subquery of an ALL comparison, tagged ALL; the compared value is not stored here.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * ALL (subQuery).
 */
public class SqlAllExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlSelectBase subQuery;

	public SqlAllExpr(SqlSelectBase subQuery) {
		super(ALL);
		this.subQuery = subQuery;
	}
}
