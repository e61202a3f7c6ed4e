/*
 * Builds a reporter that serializes each measurement to JSON and sends it as its own message to
 * one topic, through a KafkaSender made from producer properties. getSender must run before build,
 * and calling it again replaces both the sender and the topic.
 */
package kd.bos.metric.reporter.kafka;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.StringSerializer;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;
import kd.bos.util.JSONUtils;

/**
 * Sends each measurement as a JSON message to a Kafka topic.
 */
public class KafkaReporter {

	public static Builder forRegistry(MetricRegistry registry) {
		return new Builder(registry);
	}

	public static class Builder extends MeasurementReporter.Builder<Builder> {

		private IKafkaSender<String> sender;
		private String topic;

		private Builder(MetricRegistry registry) {
			super(registry);
		}

		/**
		 * @param host     bootstrap servers, host:port[,host:port]
		 * @param user     SASL/PLAIN user; none when empty
		 */
		public Builder getSender(String host, String topic, String user, String password) {
			Properties props = new Properties();
			props.put("bootstrap.servers", host);
			// Keys and values are both strings, and messages here carry JSON text.
			props.put("key.serializer", StringSerializer.class.getName());
			props.put("value.serializer", StringSerializer.class.getName());
			// When a user is given, SASL/PLAIN over plaintext is configured, and a null password
			// becomes an empty one in the JAAS line.
			if (user != null && !user.isEmpty()) {
				props.put("security.protocol", "SASL_PLAINTEXT");
				props.put("sasl.mechanism", "PLAIN");
				props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
						+ user + "\" password=\"" + (password == null ? "" : password) + "\";");
			}
			this.sender = new KafkaSender<>(props);
			this.topic = topic;
			return this;
		}

		public ScheduledReporter build() {
			if (sender == null) {
				throw new IllegalStateException("sender not set");
			}
			// Copied to locals so the lambda keeps the sender and topic set at build time, even if
			// getSender is called again on the builder.
			IKafkaSender<String> s = sender;
			String t = topic;
			return build(measurements -> {
				for (Map<String, Object> m : measurements) {
					s.send(new KafkaMessage<>(t, JSONUtils.toString(m)));
				}
			});
		}
	}
}
