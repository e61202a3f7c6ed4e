/*
 * Evaluates a per-row condition and returns the value calculator's result only when that condition
 * is true. Otherwise it returns null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 基于条件聚合的单行处理
 */
public final class AggWithIfCalc extends Calc {

	private Calc calc1;
	private Calc calc2;

	public AggWithIfCalc(Expr expr, Calc calc1, Calc calc2) {
		super(expr);
		this.calc1 = calc1;
		this.calc2 = calc2;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		// A null condition counts as false. A non-Boolean result fails this cast.
		Boolean b = (Boolean) calc2.execute(row1, row2);
		if (b == null || !b) {
			return null;
		}			
		return calc1.execute(row1, row2);
	}

}
