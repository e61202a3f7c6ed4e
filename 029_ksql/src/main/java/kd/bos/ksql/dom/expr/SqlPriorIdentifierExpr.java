/*
 * Holds only the name that follows PRIOR, as a plain string rather than an identifier node.
 */
package kd.bos.ksql.dom.expr;

/**
 * PRIOR name, in a CONNECT BY condition.
 */
public class SqlPriorIdentifierExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String value;

	public SqlPriorIdentifierExpr(String value) {
		super(PRIOR_IDENTIFIER);
		this.value = value;
	}
}
