/*
 * Holds a quoted string literal. toString wraps text in single quotes without undoubling, so it''s
 * comes out as 'it''s'.
 */
package kd.bos.ksql.dom.expr;

/**
 * A string literal; text is the content without quotes, quotes inside it doubled.
 */
public class SqlCharExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String text;

	public SqlCharExpr() {
		super(CHAR);
	}

	public SqlCharExpr(String text) {
		super(CHAR);
		this.text = text;
	}

	@Override
	public String toString() {
		return "'" + text + "'";
	}
}
