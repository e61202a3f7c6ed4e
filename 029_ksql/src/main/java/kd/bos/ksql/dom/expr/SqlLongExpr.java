/*
 * Mirrors SqlIntExpr for long values but has no one-argument constructor, so callers always supply
 * text.
 */
package kd.bos.ksql.dom.expr;

/**
 * An integer literal too large for int.
 */
public class SqlLongExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public long value;
	public String text;

	public SqlLongExpr(long value, String text) {
		super(LONG);
		this.value = value;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
