/*
 * Carries only the constraint's name as a public field, which is null until set.
 */
package kd.bos.ksql.dom;

/**
 * A named constraint on one column.
 */
public class SqlColumnConstraint extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String name;
}
