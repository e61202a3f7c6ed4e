/*
 * Describes Integer columns written as 4-byte big-endian ints, the lowest compatibility level
 * among the concrete numeric types here.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class IntegerType extends IntegralType {
	
	private static final long serialVersionUID = 4206415855969218688L;
	
	public IntegerType() {
		super(IntegerTypeOrdinal, "Integer");
	}
	
	@Override
	public int getFixedSize() {
		return 4;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Integer.class;
	}
	
	@Override
	protected int getCompatibleLevel() {
		// Level 1 is the smallest, so when two numeric types are widened, Integer loses to Long,
		// Double and BigDecimal.
		return 1;
	}
	
	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// The cast unboxes, so a null value throws NullPointerException.
		output.writeInt(((Integer)value));
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readInt();
	}

	@Override
	public int getSqlType() {
		return Types.INTEGER;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		output.writeInt(((Integer)value));
		
	}

	@Override
	public Object read(DataInput input) throws IOException {
		return input.readInt();
	}
}
