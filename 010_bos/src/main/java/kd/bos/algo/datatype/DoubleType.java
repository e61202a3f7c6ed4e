/*
 * Describes Double columns written as 8-byte IEEE doubles, a fractional numeric type at
 * compatibility level 3.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

public class DoubleType extends FractionalType {
	
	private static final long serialVersionUID = -7171984741091198736L;
	
	public DoubleType() {
		super(DoubleTypeOrdinal, "Double");
	}
	
	@Override
	public int getFixedSize() {
		return 8;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Double.class;
	}
	
	@Override
	protected int getCompatibleLevel() {
		// Level 3 sits above Long (2) and below BigDecimal (4), so widening picks BigDecimal over
		// Double and Double over the integral types.
		return 3;
	}
	
	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// The cast unboxes, so a null value throws NullPointerException.
		output.writeDouble((Double)value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readDouble();
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		output.writeDouble((Double)value);
	}

	@Override
	public Object read(DataInput input) throws IOException {
		return input.readDouble();
	}

	@Override
	public int getSqlType() {
		return Types.DOUBLE;
	}
}
