/*
 * Parses text into value once at construction, throwing NumberFormatException on bad input.
 * toString returns text, so 1.50 keeps its trailing zero.
 */
package kd.bos.ksql.dom.expr;

/**
 * A decimal literal; text keeps its spelling.
 */
public class SqlDoubleExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public double value;
	public String text;

	public SqlDoubleExpr(String text) {
		super(DOUBLE);
		this.value = Double.parseDouble(text);
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
