/*
 * Describes java.util.Date columns stored as 8-byte epoch milliseconds from getTime. Both stream
 * overloads use this encoding, and each read returns a new Date.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DateType extends DataType {
	
	private static final long serialVersionUID = -5288130924388411956L;
	
	public DateType() {
		super(DateTypeOrdinal, "Date");
	}
	
	@Override
	public int getFixedSize() {
		return 8;
	}
	
	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) return true;
		// Timestamp is accepted as well as Date, the same set that TimestampType accepts.
		return other instanceof TimestampType || other instanceof DateType;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Date.class;
	}
	
	@Override
	public void write(Object value, DataOutputStream dos) throws IOException {
		// Only milliseconds are kept, so a Timestamp written here comes back as a plain Date
		// without its sub-millisecond nanos.
		dos.writeLong(((Date)value).getTime());
	}

	@Override
	public Object read(DataInputStream dis) throws IOException {
		long time = dis.readLong();
		return new Date(time);
	}

	@Override
	public void write(Object value, DataOutput dos) throws IOException {
		dos.writeLong(((Date)value).getTime());
	}

	@Override
	public Object read(DataInput dis) throws IOException {
		long time = dis.readLong();
		return new Date(time);
	}

	@Override
	public int getSqlType() {
		return Types.DATE;
	}
}
