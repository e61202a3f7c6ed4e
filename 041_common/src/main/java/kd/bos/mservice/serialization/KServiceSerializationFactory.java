package kd.bos.mservice.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

/**
 * The data codecs of service calls by name: {@code javaobj} (Java serialization, the binary
 * default, also for no name) and {@code hessian} (Hessian 2).
 */
public class KServiceSerializationFactory {

	public static final String JAVAOBJ = "javaobj";
	public static final String HESSIAN = "hessian";

	private static final KServiceSerialization JAVA = new KServiceSerialization() {
		@Override
		public void serialize(Object obj, OutputStream out) throws IOException {
			ObjectOutputStream oos = out instanceof ObjectOutputStream ? (ObjectOutputStream) out : new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
		}

		@Override
		public <T> T deserialize(InputStream in, Class<T> type) throws IOException {
			ObjectInputStream ois = in instanceof ObjectInputStream ? (ObjectInputStream) in : new ObjectInputStream(in);
			try {
				return cast(ois.readObject(), type);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
	};

	private static final KServiceSerialization HESSIAN2 = new KServiceSerialization() {
		@Override
		public void serialize(Object obj, OutputStream out) throws IOException {
			Hessian2Output output = new Hessian2Output(out);
			output.writeObject(obj);
			output.flushBuffer();
		}

		@Override
		public <T> T deserialize(InputStream in, Class<T> type) throws IOException {
			return cast(new Hessian2Input(in).readObject(type), type);
		}
	};

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value, Class<T> type) {
		return type == null || type.isPrimitive() ? (T) value : type.cast(value);
	}

	/**
	 * Whether values of this codec go into the Java object stream as they are.
	 */
	public static boolean isBinarySerialization(String type) {
		return type == null || type.isEmpty() || JAVAOBJ.equals(type);
	}

	public static KServiceSerialization getSerializer(String type) {
		if (isBinarySerialization(type)) {
			return JAVA;
		}
		if (HESSIAN.equals(type)) {
			return HESSIAN2;
		}
		throw new IllegalArgumentException("No data codec '" + type + "'");
	}
}
