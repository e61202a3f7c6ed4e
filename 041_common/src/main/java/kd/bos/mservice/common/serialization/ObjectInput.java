/*
 * The reading half of a message: the caller must call the read methods with the same types and in
 * the same order that the writer used for its write calls.
 */
package kd.bos.mservice.common.serialization;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Reads the values of one message in the order they were written.
 */
public interface ObjectInput {

	boolean readBool() throws IOException;

	byte readByte() throws IOException;

	short readShort() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	float readFloat() throws IOException;

	double readDouble() throws IOException;

	String readUTF() throws IOException;

	byte[] readBytes() throws IOException;

	/**
	 * Reads the next value as whatever object type the stream holds; the typed overloads below let
	 * the codec aim at a given class.
	 */
	Object readObject() throws IOException, ClassNotFoundException;

	<T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException;

	<T> T readObject(Class<T> cls, Type type) throws IOException, ClassNotFoundException;
}
