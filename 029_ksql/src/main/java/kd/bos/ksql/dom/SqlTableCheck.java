/*
 * A CHECK constraint that holds its condition expression and inherits its name.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * CHECK (expr).
 */
public class SqlTableCheck extends SqlTableConstraint {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
}
