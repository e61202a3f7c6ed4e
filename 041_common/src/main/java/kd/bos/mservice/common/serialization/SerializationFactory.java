/*
 * Exposes one shared Hessian 2 codec that adapts the Hessian reader and writer to ObjectInput and
 * ObjectOutput. Each serialize or deserialize call builds a fresh Hessian2Output or Hessian2Input
 * over the given stream. The anonymous object it returns forwards every call to that Hessian
 * object, widening or narrowing the small number types on the way.
 */
package kd.bos.mservice.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

/**
 * The RPC serialization of the platform: Hessian 2.
 */
public class SerializationFactory {

	/**
	 * One instance serves every caller; it holds no fields, and all per-message state lives in the
	 * objects that serialize and deserialize create.
	 */
	private static final Serialization HESSIAN2 = new Hessian2Serialization();

	public static Serialization get() {
		return HESSIAN2;
	}

	private static class Hessian2Serialization implements Serialization {

		@Override
		public ObjectOutput serialize(OutputStream output) {
			Hessian2Output out = new Hessian2Output(output);
			return new ObjectOutput() {
				public void writeBool(boolean v) throws IOException { out.writeBoolean(v); }
				// Byte and short are widened to int on write, and the reader narrows them back
				// with a cast; e.g. byte -1 goes out as int -1 and comes back as (byte) -1.
				public void writeByte(byte v) throws IOException { out.writeInt(v); }
				public void writeShort(short v) throws IOException { out.writeInt(v); }
				public void writeInt(int v) throws IOException { out.writeInt(v); }
				public void writeLong(long v) throws IOException { out.writeLong(v); }
				// Floats go out as doubles and are narrowed on read; a float widened to double and
				// cast back keeps its exact value.
				public void writeFloat(float v) throws IOException { out.writeDouble(v); }
				public void writeDouble(double v) throws IOException { out.writeDouble(v); }
				public void writeUTF(String v) throws IOException { out.writeString(v); }
				public void writeBytes(byte[] v) throws IOException { out.writeBytes(v); }
				public void writeBytes(byte[] v, int off, int len) throws IOException { out.writeBytes(v, off, len); }
				public void writeObject(Object obj) throws IOException { out.writeObject(obj); }
				// Without this call, written values may stay in the Hessian buffer and never reach
				// the stream.
				public void flushBuffer() throws IOException { out.flushBuffer(); }
			};
		}

		@Override
		public ObjectInput deserialize(InputStream input) {
			Hessian2Input in = new Hessian2Input(input);
			return new ObjectInput() {
				public boolean readBool() throws IOException { return in.readBoolean(); }
				// A narrowing cast: an int outside the byte range, e.g. 300, comes back as 44, so
				// only values written by writeByte round-trip.
				public byte readByte() throws IOException { return (byte) in.readInt(); }
				public short readShort() throws IOException { return (short) in.readInt(); }
				public int readInt() throws IOException { return in.readInt(); }
				public long readLong() throws IOException { return in.readLong(); }
				public float readFloat() throws IOException { return (float) in.readDouble(); }
				public double readDouble() throws IOException { return in.readDouble(); }
				public String readUTF() throws IOException { return in.readString(); }
				public byte[] readBytes() throws IOException { return in.readBytes(); }
				public Object readObject() throws IOException { return in.readObject(); }
				@SuppressWarnings("unchecked")
				public <T> T readObject(Class<T> cls) throws IOException { return (T) in.readObject(cls); }
				public <T> T readObject(Class<T> cls, Type type) throws IOException { return readObject(cls); }
			};
		}
	}
}
