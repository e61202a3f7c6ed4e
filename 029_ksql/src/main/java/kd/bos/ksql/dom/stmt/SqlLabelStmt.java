/*
 * Holds a label's name. isNullLable is false unless the caller sets it.
 */
package kd.bos.ksql.dom.stmt;

/**
 * LABEL name: ; isNullLable when followed by NULL;.
 */
public class SqlLabelStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean isNullLable;

	public SqlLabelStmt() {
		super(LABEL);
	}
}
