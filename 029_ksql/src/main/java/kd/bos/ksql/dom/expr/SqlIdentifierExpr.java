/*
 * Holds a name as used (value) and as originally written (orgValue). The one-argument constructor
 * uses the same string for both.
 */
package kd.bos.ksql.dom.expr;

/**
 * A name: column, table, alias or keyword used as a value.
 */
public class SqlIdentifierExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String value;
	private String orgValue;

	public SqlIdentifierExpr() {
		super(IDENTIFIER);
	}

	public SqlIdentifierExpr(String value) {
		this(value, value);
	}

	public SqlIdentifierExpr(String value, String orgValue) {
		super(IDENTIFIER);
		this.value = value;
		this.orgValue = orgValue;
	}

	public String getOrgValue() {
		// Falls back to value when orgValue is null, which is the case after the no-argument
		// constructor or when null is passed as the second argument.
		return orgValue == null ? value : orgValue;
	}

	@Override
	public String toString() {
		return value;
	}
}
