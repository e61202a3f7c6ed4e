/*
 * Joins nest: left or right may be another SqlJoinedTableSource, since both sides are typed as
 * SqlTableSourceBase.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * left JOIN right ON condition; joinType 0 INNER, 1 LEFT, 2 RIGHT, 3 FULL, 4 a comma.
 */
public class SqlJoinedTableSource extends SqlTableSourceBase {
	private static final long serialVersionUID = 1L;

	/**
	 * The join codes are plain ints. The no-argument constructor leaves joinType at 0, which is
	 * InnerJoin, and leaves condition null.
	 */
	public static final int InnerJoin = 0, LeftOuterJoin = 1, RightOuterJoin = 2, FullOuterJoin = 3, CommaJoin = 4;

	public SqlTableSourceBase left;
	public SqlTableSourceBase right;
	public int joinType;
	public SqlExpr condition;

	public SqlJoinedTableSource() {
	}

	public SqlJoinedTableSource(SqlTableSourceBase left, SqlTableSourceBase right, int joinType) {
		this.left = left;
		this.right = right;
		this.joinType = joinType;
	}
}
