/*
 * A placeholder node carrying only the EMPTY type code.
 */
package kd.bos.ksql.dom.expr;

/**
 * An expression that writes nothing.
 */
public class SqlEmptyExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlEmptyExpr() {
		super(EMPTY);
	}
}
