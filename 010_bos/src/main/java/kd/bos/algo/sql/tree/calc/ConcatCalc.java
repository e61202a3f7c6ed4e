/*
 * Joins the string form of every child result, in order, into one String.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 字符串连接计算
 */
public final class ConcatCalc extends Calc {

	private Calc[] children;

	public ConcatCalc(Expr expr, Calc[] children) {
		super(expr);
		this.children = children;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < children.length; i++) {
            Object v = children[i].execute(row1, row2);
            // Null children are skipped instead of making the whole result null. For example, "a",
            // null, "b" gives "ab", and children that are all null give an empty string.
            if (v != null) {
                sb.append(v.toString());
            }
        }
        return sb.toString();
	}

}
