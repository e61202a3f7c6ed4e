/*
 * Exercises two paths of the Dubbo bridge. The first is a round trip through the serialization
 * that CustomSerializationFactory returns. The second is the lookup of a per-class serializer,
 * which comes either from the class's @CustomerSerializer annotation or from the
 * CustomSerializableProvider.config property. The static block sets that property before any test
 * runs, so the provider finds it when it first loads.
 */
package kd.bos.mservice.rpc.dubbo.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.serialize.ObjectInput;
import com.alibaba.dubbo.common.serialize.ObjectOutput;
import com.alibaba.dubbo.common.serialize.Serialization;

import kd.bos.mservice.rpc.dubbo.CustomSerializable;
import kd.bos.mservice.rpc.dubbo.CustomeSerializableProvider;
import kd.bos.mservice.rpc.dubbo.CustomerSerializer;
import kd.bos.mservice.rpc.dubbo.JDKDefaultSerializable;

/**
 * Dubbo's serialization through the platform's (content type 14) writes and reads values
 * in order; per-class custom serializers come from the class's annotation or the config property.
 */
class CustomSerializationTest {

	@CustomerSerializer
	public static class Annotated implements Serializable {
		private static final long serialVersionUID = 1L;
		String name = "a";
	}

	public static class Configured implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	static {
		// read once, when the provider class loads
		System.setProperty("CustomSerializableProvider.config", Configured.class.getName() + "=" + JDKDefaultSerializable.class.getName());
	}

	@Test
	void bridgeRoundTrip() throws Exception {
		Serialization s = CustomSerializationFactory.get();
		assertEquals(14, s.getContentTypeId());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The serialization is used without a URL; this test needs no per-call settings.
		ObjectOutput out = s.serialize(null, bytes);
		out.writeUTF("text");
		out.writeInt(42);
		out.writeBytes(new byte[] {1, 2});
		out.writeObject(Collections.singletonMap("k", "v"));
		// Flushes the buffered output so the byte array holds all four values before it is read
		// back.
		out.flushBuffer();

		// The values must be read back in the same order they were written.
		ObjectInput in = s.deserialize(null, new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("text", in.readUTF());
		assertEquals(42, in.readInt());
		assertArrayEquals(new byte[] {1, 2}, in.readBytes());
		assertEquals("v", in.readObject(Map.class).get("k"));
	}

	@Test
	void customSerializerByAnnotationOrConfig() {
		CustomSerializable<Object> ser = CustomeSerializableProvider.getCustomSerializableClassName(Annotated.class.getName());
		assertTrue(ser instanceof JDKDefaultSerializable);
		// Writes an Annotated through the serializer and reads it back, checking that its field
		// survives the trip.
		assertEquals("a", ((Annotated) ser.readObject(ser.writeObject(new Annotated()))).name);
		assertTrue(CustomeSerializableProvider.getCustomSerializableClassName(Configured.class.getName()) instanceof JDKDefaultSerializable);
		// A class with neither the annotation nor a config entry gets no custom serializer, so the
		// lookup returns null.
		assertNull(CustomeSerializableProvider.getCustomSerializableClassName(String.class.getName()));
	}
}
