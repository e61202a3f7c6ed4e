/*
 * The base of the table constraints, supplying only the public name.
 */
package kd.bos.ksql.dom;

/**
 * A table constraint of CREATE/ALTER TABLE; name may be null.
 */
public abstract class SqlTableConstraint extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String name;
}
