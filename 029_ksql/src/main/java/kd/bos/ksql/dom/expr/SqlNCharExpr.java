/*
 * Stores national-literal text with quotes still doubled. toString adds the N prefix and the
 * quotes, while getJavaString undoubles them, so it''s becomes it's.
 */
package kd.bos.ksql.dom.expr;

/**
 * A national string literal N'...'.
 */
public class SqlNCharExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String text;

	public SqlNCharExpr(String text) {
		super(NCHAR);
		this.text = text;
	}

	/** The text with the doubled quotes '' taken back to one. */
	public String getJavaString() {
		// Null text stays null instead of throwing.
		return text == null ? null : text.replace("''", "'");
	}

	@Override
	public String toString() {
		return "N'" + text + "'";
	}
}
