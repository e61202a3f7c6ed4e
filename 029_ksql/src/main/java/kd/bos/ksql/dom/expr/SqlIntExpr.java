/*
 * Keeps value and spelling separately. The one-argument constructor derives text from value, so 7
 * gives "7", while a caller can pass "007" for toString to keep.
 */
package kd.bos.ksql.dom.expr;

/**
 * An integer literal; text keeps its spelling.
 */
public class SqlIntExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public int value;
	public String text;

	public SqlIntExpr(int value) {
		this(value, String.valueOf(value));
	}

	public SqlIntExpr(int value, String text) {
		super(INT);
		this.value = value;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
