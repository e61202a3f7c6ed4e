/*
 * Defines a singleton DataType that accepts every type and maps to Object. Values are written with
 * Java object serialization on the DataOutputStream path, while the plain DataInput/DataOutput
 * overloads always throw.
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
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AnyType extends DataType {
	
	private static final long serialVersionUID = -636403529643846992L;
	/**
	 * The constructor is private, so this shared instance is the only one.
	 */
	public static final AnyType instance = new AnyType();
	
	private AnyType() {
		super(AnyTypeOrdinal, "Any"); 
	}
	
	@Override
	public int getFixedSize() {
		// -1 differs from the 0 that the variable-length types here return.
		return -1;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}
	
	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// A new ObjectOutputStream per value writes its own stream header, so read must open a
		// matching ObjectInputStream per value, in the same order.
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
	public int getSqlType() {
		return Types.OTHER;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		// Only the DataOutputStream overload can encode Any values.
		throw new AlgoException("Not supported type: " + getClass().getName());
	}

	@Override
	public Object read(DataInput input) throws IOException {
		throw new AlgoException("Not supported type: " + getClass().getName());
	}
}
