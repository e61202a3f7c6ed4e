/*
 * Stands for the NULL literal; toString always writes the keyword in upper case.
 */
package kd.bos.ksql.dom.expr;

/**
 * The NULL literal.
 */
public class SqlNullExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlNullExpr() {
		super(NULL);
	}

	@Override
	public String toString() {
		return "NULL";
	}
}
