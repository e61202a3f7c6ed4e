/*
 * Divides the left result by the right and returns null when either side is null. The result class
 * follows the operands. Any BigDecimal operand gives BigDecimal division to 10 decimal places with
 * HALF_UP rounding. A Double divisor gives floating division, and Integer or Long pairs give
 * integer division that truncates.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

/**
 * exp/exp
 */
public final class DivideCalc extends Calc {

	private Calc calc1;

	private Calc calc2;

	public DivideCalc(Expr expr, Calc calc1, Calc calc2) {
		super(expr);
		this.calc1 = calc1;
		this.calc2 = calc2;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		// The left side is checked and evaluated first. When it is null, the right calculator is
		// never run.
		Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2), "Divide only apply to number, but %s found ", expr);
		if (left == null) {
			return null;
		}

		Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2), "Divide only apply to number, but %s found ", expr);
		if (right == null) {
			return null;
		}

		if (left instanceof BigDecimal || right instanceof BigDecimal) {
			// For example, 1 divided by BigDecimal 3 gives 0.3333333333 at scale 10. A zero
			// divisor throws ArithmeticException, which execute passes to wrapException.
			return (AlgoUtil.toBigDecimal(left)).divide(AlgoUtil.toBigDecimal(right), 10, RoundingMode.HALF_UP);
		} else if (right instanceof Double) {
			// A Double divisor keeps the fraction: 7/2.0 gives 3.5.
			return left.doubleValue() / right.doubleValue();
		} else if (left instanceof Integer) {
			if (right instanceof Integer) {
				// Truncates toward zero, so 7/2 gives 3 and -7/2 gives -3. A zero divisor throws
				// ArithmeticException.
				return ((Integer) left).intValue() / ((Integer) right).intValue();
			} else if (right instanceof Long) {
				// Mixing an int with a long yields a Long.
				return left.longValue() / right.longValue();
			} else {
				// Other divisors are divided as BigDecimal, then truncated to int.
				return AlgoUtil.toBigDecimal(left).divide(AlgoUtil.toBigDecimal(right), 10, RoundingMode.HALF_UP).intValue();
			}
		} else if (left instanceof Long) {
			if (right instanceof Long || right instanceof Integer) {				
				return (Long) left / right.longValue();
			} else {
				// Float and other divisors go through BigDecimal and are then truncated, so Long 7
				// divided by Float 2 gives Long 3.
				return AlgoUtil.toBigDecimal(left).divide(AlgoUtil.toBigDecimal(right), 10, RoundingMode.HALF_UP).longValue();
			}
		} else if (left instanceof Double) {
			// Reached for a Double left side with a non-Double, non-BigDecimal divisor. The
			// divisor's text is parsed as a double, so 7.0 divided by Integer 2 gives 3.5.
			return (Double) left / Double.parseDouble(right.toString());
		} 
		// Reached when the left side is some other Number, such as a Float or a Short, and the
		// divisor is neither a Double nor a BigDecimal.
		throw wrapException("Divide eval error!");
	}

}
