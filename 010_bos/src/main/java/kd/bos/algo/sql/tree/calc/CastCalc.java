/*
 * Evaluates its child and converts the result to the DataType fixed at construction. All
 * conversion rules, including how null is handled, are left to DataType.convertValue.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 类型转换计算
 */
public final class CastCalc extends Calc {

	private Calc child;

	private DataType dataType;

	public CastCalc(Expr expr, Calc child, DataType dataType) {
		super(expr);
		this.child = child;
		this.dataType = dataType;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		return DataType.convertValue(dataType, child.execute(row1, row2));
	}

}
