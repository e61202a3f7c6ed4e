/*
 * Evaluates a conjunction from left to right and returns false at the first child whose result
 * does not convert to true, so later children are not run.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ImplicitCast;
import kd.bos.algo.sql.tree.Expr;

/**
 * a and b计算法
 */
public final class AndCalc extends Calc {
	
	private Calc[] children;
	
	public AndCalc(Expr expr, Calc[] children) {
		super(expr);
		this.children = children;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		for (int i = 0; i < children.length; i++) {
			if (!(ImplicitCast.toBoolean(children[i].execute(row1, row2)))) {
				return false;
			}
		}
		// The result is true when every child is true, and also when the children array is empty.
		return true;
	}

}
