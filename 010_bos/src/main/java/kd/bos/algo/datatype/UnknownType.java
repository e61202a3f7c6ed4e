/*
 * Describes values of undetermined type: it maps to Object and accepts only other Unknown types.
 * Like AnyType, it serializes values with Java object streams on the DataOutputStream path, while
 * the DataInput/DataOutput overloads always throw.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Types;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class UnknownType extends DataType {
	
	private static final long serialVersionUID = 4585231200542020266L;
	
	public UnknownType() {
		super(UnknownTypeOrdinal, "Unknow"); 
	}
	
	@Override
	public int getFixedSize() {
		// Fixed size 0, whereas AnyType reports -1.
		return 0;
	}

	@Override
	public boolean acceptsType(DataType other) {
		// The narrowest acceptance here: even Null and Any are refused, while Boolean, Date,
		// Numeric and Timestamp do accept Unknown.
		return other instanceof UnknownType;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// Each value writes its own object stream header and is flushed, so read must open a new
		// ObjectInputStream per value.
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(value);
		oos.flush();
	}

	@Override
	public Object read(DataInputStream input) {
		try {
			ObjectInputStream ois = new ObjectInputStream(input);
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Both I/O failures and an unknown class are rethrown unchecked as AlgoException.
			throw new AlgoException(e);
		}
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		// Only the DataOutputStream overload can encode Unknown values.
		throw new AlgoException("Not supported type: " + getClass().getName());
	}

	@Override
	public Object read(DataInput input) throws IOException {
		throw new AlgoException("Not supported type: " + getClass().getName());
	}

	@Override
	public int getSqlType() {
		return Types.OTHER;
	}

}
