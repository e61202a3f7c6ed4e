/*
 * The writing half paired with ObjectInput. Each write call must be matched by the same read call,
 * in the same order, on the receiving side.
 */
package kd.bos.mservice.common.serialization;

import java.io.IOException;

/**
 * Writes the values of one message; {@link #flushBuffer()} ends it.
 */
public interface ObjectOutput {

	void writeBool(boolean v) throws IOException;

	void writeByte(byte v) throws IOException;

	void writeShort(short v) throws IOException;

	void writeInt(int v) throws IOException;

	void writeLong(long v) throws IOException;

	void writeFloat(float v) throws IOException;

	void writeDouble(double v) throws IOException;

	void writeUTF(String v) throws IOException;

	void writeBytes(byte[] v) throws IOException;

	void writeBytes(byte[] v, int off, int len) throws IOException;

	void writeObject(Object obj) throws IOException;

	/**
	 * Must be called after the last write, or values still in the buffer may never reach the
	 * stream.
	 */
	void flushBuffer() throws IOException;
}
