/*
 * A binary UNION node. Either side can itself be a union, so three or more queries nest, and
 * option takes the Union or UnionAll constant.
 */
package kd.bos.ksql.dom;

/**
 * left UNION [ALL] right; option 0 is UNION, 1 UNION ALL.
 */
public class SqlUnionSelect extends SqlSelectBase {
	private static final long serialVersionUID = 1L;

	public static final int Union = 0, UnionAll = 1;

	public SqlSelectBase left;
	public SqlSelectBase right;
	public int option;

	public SqlUnionSelect(SqlSelectBase left, SqlSelectBase right, int option) {
		this.left = left;
		this.right = right;
		this.option = option;
	}
}
