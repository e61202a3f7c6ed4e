/*
 * Adds two child results for one row pair. A null operand is treated as absent rather than making
 * the sum null, and the result takes the widest class found between the two operands.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

/**
 * exp+exp
 */
public class AddCalc extends Calc {

	private Calc calc1;

	private Calc calc2;

	public AddCalc(Expr expr, Calc calc1, Calc calc2) {
		super(expr);
		this.calc1 = calc1;
		this.calc2 = calc2;
	}

	@Override
	public final Object executeImpl(RowFeature row1, RowFeature row2) {
		Object left = calc1.execute(row1, row2);
		Object right = calc2.execute(row1, row2);
		if (left == null && right == null) {
			// 如果都为空值，返回null
			return null;
		}
		if (left == null) {
			// 如果左边为空，右边不为空，返回右。
			return right;
		}
		if (right == null) {
			// 如果左不为空，右为空，返回左。
			return left;
		}
		// left与right都不为NULL的情况
		if (left instanceof BigDecimal || right instanceof BigDecimal) {
			// Type priority runs BigDecimal, then Double, then Long, then Integer. For example,
			// Integer 2 plus Long 3 gives Long 5, and Double 1.5 plus Integer 2 gives Double 3.5.
			return AlgoUtil.toBigDecimal(left).add(AlgoUtil.toBigDecimal(right));
		} else if (left instanceof Double || right instanceof Double) {
			return ((Number) left).doubleValue() + ((Number) right).doubleValue();
		} else if (left instanceof Long || right instanceof Long) {
			// long and int sums wrap silently on overflow, as Java arithmetic does.
			return ((Number) left).longValue() + ((Number) right).longValue();
		} else if (left instanceof Integer || right instanceof Integer) {
			return ((Number) left).intValue() + ((Number) right).intValue();
		} else {
			// Reached only when neither operand is a BigDecimal, Double, Long or Integer, for
			// example two Floats.
			throw wrapException("+ only support Number.");
		}
	}

}
