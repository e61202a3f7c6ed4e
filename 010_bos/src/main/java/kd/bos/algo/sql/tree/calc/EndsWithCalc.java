/*
 * Tests whether the left string ends with the right one and returns Boolean.FALSE when either side
 * is null. Both values are checked with ExplicitCheck.checkString.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;

/**
 * EndsWithCalc计算
 */
public final class EndsWithCalc extends Calc {

	private Calc calc1;

	private Calc calc2;

	public EndsWithCalc(Expr expr, Calc calc1, Calc calc2) {
		super(expr);
		this.calc1 = calc1;
		this.calc2 = calc2;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		String left = ExplicitCheck.checkString(calc1.execute(row1, row2),
				"ENDSWITH argument should be String, but %s found.", expr);
		if (left == null) {
			return Boolean.FALSE;
		}

		// The right side is evaluated only after the left side is known to be non-null. An empty
		// right string gives true.
		String right = ExplicitCheck.checkString(calc2.execute(row1, row2),
				"ENDSWITH argument should be String, but %s found.", expr);

		if (right == null) {
			return Boolean.FALSE;
		}

		return left.endsWith(right);
	}

}
