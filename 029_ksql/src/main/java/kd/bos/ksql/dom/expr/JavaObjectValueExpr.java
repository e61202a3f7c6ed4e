/*
 * An expression node that carries any Java object and passes JAVA_OBJECT_VALUE to SqlExpr.
 */
package kd.bos.ksql.dom.expr;

/**
 * A Java value bound into the tree, written as a literal.
 */
public class JavaObjectValueExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public Object value;

	public JavaObjectValueExpr(Object value) {
		super(JAVA_OBJECT_VALUE);
		this.value = value;
	}
}
