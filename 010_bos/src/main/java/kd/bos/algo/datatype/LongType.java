/*
 * Describes Long columns written as 8-byte big-endian longs, at compatibility level 2 between
 * Integer and Double.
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
public class LongType extends IntegralType {
	
	private static final long serialVersionUID = -6240838506486360752L;

	public LongType() {
		super(LongTypeOrdinal, "Long");
	}
	
	@Override
	public int getFixedSize() {
		return 8;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Long.class;
	}
	

	@Override
	int getCompatibleLevel() {
		// Level 2 is also the cap in IntegralType's helpers, which fold any higher level to Long.
		return 2;
	}
	
	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// The cast unboxes, so a null value throws NullPointerException.
		output.writeLong((Long)value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readLong();
	}

	@Override
	public int getSqlType() {
		return Types.BIGINT;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		output.writeLong((Long)value);
		
	}

	@Override
	public Object read(DataInput input) throws IOException {
		return input.readLong();
	}
}
