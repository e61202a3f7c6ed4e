/*
 * Keeps the reference exactly as written, marker included, and tags it VARIANT; toString returns
 * that text unchanged.
 */
package kd.bos.ksql.dom.expr;

/**
 * A variable or parameter reference: ?, @name or :name.
 */
public class SqlVarRefExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String text;

	public SqlVarRefExpr(String text) {
		super(VARIANT);
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
