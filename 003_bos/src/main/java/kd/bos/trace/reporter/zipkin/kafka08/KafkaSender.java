/*
 * Implements the Zipkin Sender on top of a Kafka producer. create assembles the producer settings
 * and an encoder, sendSpans packs a list of encoded spans into one message and hands it to the
 * producer, and the producer's completion is turned into the Zipkin callback. One producer serves
 * all sends; it is created lazily under the instance lock, and close marks the sender closed and
 * closes the producer if one exists. encoder, topic and properties come from
 * AutoValue_KafkaSender.
 */
package kd.bos.trace.reporter.zipkin.kafka08;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import zipkin.reporter.BytesMessageEncoder;
import zipkin.reporter.Callback;
import zipkin.reporter.Encoding;
import zipkin.reporter.Sender;

/**
 * Sends each batch of encoded spans as one Kafka message to the topic. The producer is made on the
 * first send.
 */
public abstract class KafkaSender implements Sender {

	/**
	 * The message size limit given to the builder, 1,000,000 bytes.
	 */
	private static final int DEFAULT_MESSAGE_MAX_BYTES = 1_000_000;

	/**
	 * volatile so the double-checked creation in getProducer publishes a fully built producer to
	 * other threads.
	 */
	private volatile KafkaProducer<byte[], byte[]> producer;
	/**
	 * Once set it is never cleared; every later sendSpans throws.
	 */
	private volatile boolean closeCalled;

	/**
	 * A THRIFT sender to the brokers in url (host:port,...); the setting
	 * trace.reporter.zipkin.kafka.encoding=json makes it JSON.
	 */
	public static KafkaSender create(String url, String topic) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("bootstrap.servers", url);
		properties.put("key.serializer", ByteArraySerializer.class.getName());
		properties.put("value.serializer", ByteArraySerializer.class.getName());
		// With acks "0" the producer does not wait for a broker reply, so onComplete means the
		// record left the producer, not that a broker stored it.
		properties.put("acks", "0");
		// The encoding is set first because the next line reads builder.encoding() to choose the
		// matching encoder, a THRIFT list encoder here.
		Builder builder = new AutoValue_KafkaSender.Builder().encoding(Encoding.THRIFT)
				.messageMaxBytes(DEFAULT_MESSAGE_MAX_BYTES).topic(topic).properties(properties);
		return builder.encoder(BytesMessageEncoder.forEncoding(builder.encoding())).autoBuild();
	}

	abstract BytesMessageEncoder encoder();

	abstract String topic();

	abstract Map<String, Object> properties();

	@Override
	public int messageSizeInBytes(List<byte[]> encodedSpans) {
		// The list's size in the sender's own encoding, including any framing that encoding adds.
		return encoding().listSizeInBytes(encodedSpans);
	}

	@Override
	public void sendSpans(List<byte[]> encodedSpans, Callback callback) {
		// After close this throws to the caller instead of reporting through the callback.
		if (closeCalled) {
			throw new IllegalStateException("closed");
		}
		try {
			byte[] message = encoder().encode(encodedSpans);
			// The send is asynchronous; the lambda runs on the producer's I/O thread once the
			// record is sent or fails.
			getProducer().send(new ProducerRecord<>(topic(), message), (metadata, exception) -> {
				if (exception == null) {
					callback.onComplete();
				} else {
					callback.onError(exception);
				}
			});
		} catch (RuntimeException e) {
			// Failures thrown at once, while encoding, creating the producer or sending, reach the
			// callback rather than the caller.
			callback.onError(e);
		}
	}

	private KafkaProducer<byte[], byte[]> getProducer() {
		// The first check skips the lock once the producer exists; the second, inside the lock,
		// keeps two racing threads from each creating one.
		if (producer == null) {
			synchronized (this) {
				if (producer == null) {
					producer = new KafkaProducer<>(properties());
				}
			}
		}
		return producer;
	}

	@Override
	public CheckResult check() {
		// Always OK, without contacting any broker.
		return CheckResult.OK;
	}

	@Override
	public synchronized void close() {
		// Holds the same lock as producer creation, so close sees a producer whose creation has
		// finished.
		closeCalled = true;
		if (producer != null) {
			producer.close();
		}
	}

	abstract static class Builder {

		public abstract Builder encoding(Encoding encoding);

		public abstract Encoding encoding();

		public abstract Builder messageMaxBytes(int messageMaxBytes);

		public abstract Builder encoder(BytesMessageEncoder encoder);

		public abstract Builder topic(String topic);

		public abstract Builder properties(Map<String, Object> properties);

		public abstract Map<String, Object> properties();

		public abstract KafkaSender autoBuild();
	}
}
