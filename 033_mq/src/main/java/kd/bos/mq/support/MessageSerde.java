/*
 * One shared instance turns a Message into bytes by Java-serializing it into an in-memory buffer.
 */
package kd.bos.mq.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Turns a message into the bytes sent to the broker (Java serialization of the message and its body).
 */
public class MessageSerde {

	private static final MessageSerde instance = new MessageSerde();

	public static MessageSerde get() {
		return instance;
	}

	public byte[] encode(Message message) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes its buffered data before toByteArray
		// reads the buffer. A NotSerializableException from the body or the context comes out as
		// UncheckedIOException.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
