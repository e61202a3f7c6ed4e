/*
 * Holds an existence test over a subquery. The constructor takes the subquery first and the
 * negation flag second.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * [NOT] EXISTS (subQuery).
 */
public class SqlExistsExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public boolean not;
	public SqlSelectBase subQuery;

	public SqlExistsExpr(SqlSelectBase subQuery, boolean not) {
		super(EXISTS);
		this.subQuery = subQuery;
		this.not = not;
	}
}
