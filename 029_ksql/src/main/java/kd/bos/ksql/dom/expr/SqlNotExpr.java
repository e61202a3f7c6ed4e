/*
 * Wraps a single operand in a logical negation node tagged NOT.
 */
package kd.bos.ksql.dom.expr;

/**
 * NOT expr.
 */
public class SqlNotExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;

	public SqlNotExpr(SqlExpr expr) {
		super(NOT);
		this.expr = expr;
	}
}
