/*
 * Evaluates its child for the current row pair and returns the absolute value while keeping the
 * input's numeric class. An Integer stays Integer, a Long stays Long, and the same holds for
 * BigDecimal, Double and Float.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Abs(exp)
 */
public final class AbsCalc extends Calc {

	private Calc child;

	public AbsCalc(Expr expr, Calc child) {
		super(expr);
		this.child = child;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		Object value = child.execute(row1, row2);
		// A null input gives a null result instead of an error.
		if (value == null) {
			return null;
		}

		if (value instanceof Integer) {
			// Math.abs(Integer.MIN_VALUE) returns that same negative value, because its positive
			// counterpart does not fit in an int.
			return Math.abs(((Integer) value).intValue());
		} else if (value instanceof Long) {
			return Math.abs(((Long) value).longValue());
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).abs();
		} else if (value instanceof Double) {
			return Math.abs(((Double) value).doubleValue());
		} else if (value instanceof Float) {
			return Math.abs(((Float) value).floatValue());
		}
		// Any other class reaches this line, for example a String or a Short, and the message
		// names both the value and its class.
		throw wrapException(
				"Number value required, but found " + value + " of " + value.getClass().getName());
	}

}
