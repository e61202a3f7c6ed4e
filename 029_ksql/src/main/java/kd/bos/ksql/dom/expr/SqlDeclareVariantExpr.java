/*
 * Holds just the name of a declared variable, tagged DECLARE_VARIANT.
 */
package kd.bos.ksql.dom.expr;

/**
 * A declared variable name.
 */
public class SqlDeclareVariantExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String name;

	public SqlDeclareVariantExpr(String name) {
		super(DECLARE_VARIANT);
		this.name = name;
	}
}
