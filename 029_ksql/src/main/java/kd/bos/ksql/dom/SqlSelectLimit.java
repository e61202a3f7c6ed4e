/*
 * rowCount comes from the constructor, while offset and type default to 0, so a new limit counts
 * rows and has no offset.
 */
package kd.bos.ksql.dom;

/**
 * TOP rowCount [PERCENT] or LIMIT rowCount OFFSET offset; type 1 is a percentage.
 */
public class SqlSelectLimit extends SqlObject {
	private static final long serialVersionUID = 1L;

	public static final int Rows = 0, Percent = 1;

	public int rowCount;
	public int offset;
	public int type;

	public SqlSelectLimit(int rowCount) {
		this.rowCount = rowCount;
	}
}
