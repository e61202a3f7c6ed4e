/*
 * Describes a column whose values are always null: it accepts any type, writes no bytes and reads
 * back null on both overloads.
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
public class NullType extends DataType {
	
	private static final long serialVersionUID = -8618180658376454070L;
	
	public NullType() {
		super(NullTypeOrdinal, "Null");
	}
	
	@Override
	public int getFixedSize() {
		// Reports 4 as its fixed size, although write emits nothing.
		return 4;
	}
	
	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}
	
	/**
	 * Nothing is written, and read consumes nothing, so the stream position is unchanged either
	 * way.
	 */
	@Override
	public void write(Object value, DataOutputStream output) {
		
	}

	@Override
	public Object read(DataInputStream input) {
		return null;
	}

	@Override
	public int getSqlType() {
		return Types.NULL;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		
	}

	@Override
	public Object read(DataInput input) throws IOException {
		return null;
	}
}
