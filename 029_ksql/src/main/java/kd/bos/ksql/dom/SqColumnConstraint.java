/*
 * Carries only a constraint name, the same single field as SqlColumnConstraint.
 */
package kd.bos.ksql.dom;

/**
 * A constraint on one column, as the visitor names it.
 */
public class SqColumnConstraint extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String name;
}
