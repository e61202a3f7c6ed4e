/*
 * Describes java.sql.Timestamp columns stored as 8-byte epoch milliseconds. The DataOutputStream
 * overloads delegate to the DataOutput ones, so both share one encoding.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TimestampType extends DataType {
	
	private static final long serialVersionUID = 1646847337667538699L;
	
	public TimestampType() {
		super(TimestampTypeOrdinal, "Timestamp");
	}
	
	@Override
	public int getFixedSize() {
		return 8;
	}
	
	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) return true;
		// Date values are accepted as well as Timestamps, the same set DateType accepts.
		return other instanceof TimestampType || other instanceof DateType;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Timestamp.class;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		// getTime keeps whole milliseconds only, so nanos below a millisecond are lost when the
		// value is read back.
		output.writeLong(((Timestamp)value).getTime());
	}

	@Override
	public Object read(DataInput input) throws IOException {
		long time = input.readLong();
		return new Timestamp(time);
	}

	@Override
	public int getSqlType() {
		return Types.TIMESTAMP;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// Delegates so that both overload families produce identical bytes.
		write(value, (DataOutput)output);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return read((DataInput)input);
	}
}
