/*
 * Tests whether the left string contains the right one as a substring. It returns Boolean.FALSE
 * when either side is null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;

/**
 * 包含计算
 *
 * 左边表示被查找的字符串，右边表示要含有的字符串，
 * 语义等同于 left like '%right%'
 */
public final class ContainsCalc extends Calc {

	private Calc calc1;

	private Calc calc2;

	public ContainsCalc(Expr expr, Calc calc1, Calc calc2) {
		super(expr);
		this.calc1 = calc1;
		this.calc2 = calc2;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		Object left = calc1.execute(row1, row2);
		if (left == null) {
			return Boolean.FALSE;
		}

		// The right side is evaluated only when the left side is non-null.
		Object right = calc2.execute(row1, row2);
		if (right == null) {
			return Boolean.FALSE;
		}

		// Both non-null values must pass ExplicitCheck.checkString. An empty right string is
		// contained in any left string, which gives true.
		String leftStr = ExplicitCheck.checkString(left, "Contains argument should be String, but %s found.", expr);
		String rightStr = ExplicitCheck.checkString(right, "Contains argument should be String, but %s found.", expr);

		return leftStr.contains(rightStr);
	}

}
