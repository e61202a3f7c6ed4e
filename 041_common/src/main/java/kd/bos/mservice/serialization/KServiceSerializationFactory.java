/*
 * Keeps three codecs as constants and hands one out by name. getSerializer is the entry point, and
 * isBinarySerialization decides which names fall to Java serialization. Every codec wraps checked
 * I/O faults in UncheckedIOException and passes its result through cast, which checks it against
 * the requested type. The JSON codec hands Throwables to the Java codec.
 */
package kd.bos.mservice.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * The data codecs of service calls by name: {@code javaobj} (Java serialization, the binary
 * default, also for no name), {@code hessian} (Hessian 2) and {@code json} (Jackson).
 */
public class KServiceSerializationFactory {

	public static final String JAVAOBJ = "javaobj";
	public static final String HESSIAN = "hessian";
	public static final String JSON = "json";

	private static final KServiceSerialization JAVA = new KServiceSerialization() {
		@Override
		public void serialize(Object obj, OutputStream out) {
			try {
				// Reuses an ObjectOutputStream the caller passes in, so no second stream header
				// goes into it. Any other stream gets a new wrapper, which writes its header
				// first.
				ObjectOutputStream oos = out instanceof ObjectOutputStream ? (ObjectOutputStream) out : new ObjectOutputStream(out);
				oos.writeObject(obj);
				// Pushes the buffered bytes through to out; the wrapper is not closed, so out
				// stays open.
				oos.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public <T> T deserialize(InputStream in, Class<T> type) {
			try {
				// Mirrors the writer: a new ObjectInputStream reads and checks the stream header
				// when it is created, so an ObjectInputStream that is passed in is reused.
				ObjectInputStream ois = in instanceof ObjectInputStream ? (ObjectInputStream) in : new ObjectInputStream(in);
				return cast(ois.readObject(), type);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (ClassNotFoundException e) {
				// ClassNotFoundException is not an IOException, so it is wrapped twice to keep the
				// single unchecked exception type of this interface.
				throw new UncheckedIOException(new IOException(e));
			}
		}
	};

	private static final KServiceSerialization HESSIAN2 = new KServiceSerialization() {
		@Override
		public void serialize(Object obj, OutputStream out) {
			try {
				// A new Hessian2Output is made per call; the flushBuffer below pushes its buffered
				// bytes into out.
				Hessian2Output output = new Hessian2Output(out);
				output.writeObject(obj);
				output.flushBuffer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public <T> T deserialize(InputStream in, Class<T> type) {
			try {
				// readObject(type) lets Hessian aim the value at type, and cast then checks the
				// result against it.
				return cast(new Hessian2Input(in).readObject(type), type);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	};

	// the codec writes into and reads from the caller's stream, which stays open; an error (a call's
	// InvocationTargetException with the service's exception) goes as its Java object stream, as
	// Jackson can't build exceptions back
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
			.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
			.registerModule(new SimpleModule().addSerializer(Throwable.class, new StdSerializer<Throwable>(Throwable.class) {
				@Override
				public void serialize(Throwable value, JsonGenerator gen, SerializerProvider provider) throws IOException {
					// The Java-serialized bytes become one JSON binary value, which Jackson writes
					// as a Base64 string.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					JAVA.serialize(value, bytes);
					gen.writeBinary(bytes.toByteArray());
				}
			}).addDeserializer(Throwable.class, new StdDeserializer<Throwable>(Throwable.class) {
				@Override
				public Throwable deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
					// getBinaryValue decodes that Base64 text back into bytes, and the Java codec
					// rebuilds the exception as its own serialized class.
					return JAVA.deserialize(new ByteArrayInputStream(p.getBinaryValue()), Throwable.class);
				}
			}));

	private static final KServiceSerialization JACKSON = new KServiceSerialization() {
		@Override
		public void serialize(Object obj, OutputStream out) {
			try {
				MAPPER.writeValue(out, obj);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public <T> T deserialize(InputStream in, Class<T> type) {
			try {
				// With no type, Jackson reads into Object, which yields maps, lists, strings,
				// numbers and booleans; cast then skips its check.
				Class<?> target = type == null ? Object.class : type;
				Object value = MAPPER.readValue(in, target);
				return cast(value, type);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	};

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value, Class<T> type) {
		// Primitive classes cannot cast boxed values (int.class.cast of an Integer throws), so for
		// them and for null the value is returned unchecked. With any other class a mismatch
		// throws, e.g. Integer.class with a String value gives ClassCastException.
		return type == null || type.isPrimitive() ? (T) value : type.cast(value);
	}

	/**
	 * Whether values of this codec go into the Java object stream as they are.
	 */
	public static boolean isBinarySerialization(String type) {
		// Null, empty and javaobj all mean the Java codec, so a missing name never makes
		// getSerializer fail.
		return type == null || type.isEmpty() || JAVAOBJ.equals(type);
	}

	public static KServiceSerialization getDefaultBinarySerializer() {
		return JAVA;
	}

	/**
	 * Names match case-sensitively. An unknown name throws instead of falling back: e.g. "xml" or
	 * "JSON" throws, while null gives JAVA.
	 */
	public static KServiceSerialization getSerializer(String type) {
		if (isBinarySerialization(type)) {
			return JAVA;
		}
		if (HESSIAN.equals(type)) {
			return HESSIAN2;
		}
		if (JSON.equals(type)) {
			return JACKSON;
		}
		throw new IllegalArgumentException("No data codec '" + type + "'");
	}
}
