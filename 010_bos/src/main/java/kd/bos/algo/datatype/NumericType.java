/*
 * Describes numbers in general: the shared instance accepts any numeric type plus Null, Any and
 * Unknown, and its read and write always throw because it has no encoding. Concrete subtypes
 * override getCompatibleLevel (Integer 1, Long 2, Double 3, BigDecimal 4), while this base returns
 * 0. computeCompatibleDown uses these levels to choose the wider of two operands.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class NumericType extends DataType {
	
	/**
	 * Only subclasses and this shared instance can be created, because the constructor is
	 * protected.
	 */
	public static final NumericType instance = new NumericType(NumericTypeOrdinal, "Numeric");
	
	private static final long serialVersionUID = -1352757987136279685L;
	
	protected NumericType(int ordinal, String name) {
		super(ordinal, name);
	}
	
	@Override
	public int getFixedSize() {
		return 0;
	}
	
	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) return true;
		return other instanceof NumericType;
	}
	
	static public NumericType computeCompatibleDown(NumericType left, NumericType right) {
		// A null side yields the other side, so folding over a list can start from null.
		if (left == null) return right;
		if (right == null) return left;
		// The higher level wins, and left wins on a tie: Long and Double gives Double.
		return left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Number.class;
	}
	
	@Override
	public boolean isAbstract() {
		// Reports abstract although instances exist, through the shared instance and the concrete
		// subtypes.
		return true;
	}
	
	int getCompatibleLevel() {
		return 0;
	}
	
	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSqlType() {
		return Types.NUMERIC;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object read(DataInput input) throws IOException {
		throw new UnsupportedOperationException();
	}
}
