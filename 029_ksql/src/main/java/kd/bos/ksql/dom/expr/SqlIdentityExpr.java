/*
 * Holds an identity column spec. seed and increment both default to 1 when the caller sets
 * neither.
 */
package kd.bos.ksql.dom.expr;

/**
 * IDENTITY(dataType, seed, increment) in a SELECT INTO list.
 */
public class SqlIdentityExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public String name;
	public String dataType;
	public int seed = 1;
	public int increment = 1;

	public SqlIdentityExpr() {
		super(IDENTITY);
	}
}
