/*
 * Holds an IN test whose candidates come from a subquery.
 */
package kd.bos.ksql.dom.expr;

import java.util.List;
import kd.bos.ksql.dom.SqlSelectBase;

/**
 * expr [NOT] IN (subQuery).
 */
public class SqlInSubQueryExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
	public boolean not;
	public SqlSelectBase subQuery;
	/**
	 * The field initializer runs after super(IN_SUBQUERY), so this public field refers to the same
	 * lazily created list that subQueries() returns.
	 */
	public List subQueries = subQueries();

	public SqlInSubQueryExpr(SqlExpr expr, boolean not, SqlSelectBase subQuery) {
		super(IN_SUBQUERY);
		this.expr = expr;
		this.not = not;
		this.subQuery = subQuery;
	}
}
