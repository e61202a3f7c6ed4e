/*
 * Holds the three operands of a range test plus a negation flag. not set to true stands for NOT
 * BETWEEN, and the constructor takes all four at once.
 */
package kd.bos.ksql.dom.expr;

/**
 * testExpr [NOT] BETWEEN beginExpr AND endExpr.
 */
public class SqlBetweenExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr testExpr;
	public boolean not;
	public SqlExpr beginExpr;
	public SqlExpr endExpr;

	public SqlBetweenExpr(SqlExpr testExpr, boolean not, SqlExpr beginExpr, SqlExpr endExpr) {
		super(BETWEEN);
		this.testExpr = testExpr;
		this.not = not;
		this.beginExpr = beginExpr;
		this.endExpr = endExpr;
	}
}
