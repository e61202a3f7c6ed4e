/*
 * Returns the same value for every row and ignores both rows. getValue exposes that value without
 * evaluating anything.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 常量计算法
 */
public final class ConstantCalc extends Calc {

	private final Object value;

	/**
	 * 创建一个常量计算
	 * 
	 * @param value
	 */
	public ConstantCalc(Expr expr, Object value) {
		super(expr);
		this.value = value;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		return value;
	}

	public Object getValue() {
		return value;
	}

}
