/*
 * Abstract parent of the integral numeric types, with helpers that pick an integral result type
 * from two numeric operands by compatibility level.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class IntegralType extends NumericType {
	
	private static final long serialVersionUID = 1402034741679856504L;
	
	protected IntegralType(int ordinal, String name) {
		super(ordinal, name);
	}

	static public IntegralType computeCompatibleUp(NumericType left, NumericType right) {
		// Takes the lower level (right on a tie), then caps at Long: Integer and Double gives
		// Integer, and Double and BigDecimal gives Long because both exceed level 2.
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? right : left;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) return DataType.LongType;
		return (IntegralType)type;
	}
	
	static public IntegralType computeCompatibleDown(NumericType left, NumericType right) {
		// Takes the higher level (left on a tie), capped at Long: Integer and Long gives Long, and
		// Integer and Double also gives Long.
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) return DataType.LongType;
		return (IntegralType)type;
	}
}
