/*
 * Marks the star of a select list; toString always gives the single character *.
 */
package kd.bos.ksql.dom.expr;

/**
 * The * of a select list.
 */
public class SqlAllColumnExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlAllColumnExpr() {
		super(ALL_COLUMN);
	}

	@Override
	public String toString() {
		return "*";
	}
}
