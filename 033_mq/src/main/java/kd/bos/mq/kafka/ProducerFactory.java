/*
 * Derives the settings key for a region and the topic name for a queue. It hands out one shared
 * KafkaProducer per bootstrap servers string, built on first request with String keys and byte[]
 * values.
 */
package kd.bos.mq.kafka;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kafka.KafkaInfo;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka producers, one per bootstrap servers list, shared by all queues on it.
 */
public class ProducerFactory {

	/**
	 * Keyed by the host string exactly as configured. Producers are never closed or removed here.
	 */
	private static final Map<String, KafkaProducer<String, byte[]>> producers = new ConcurrentHashMap<>();

	private ProducerFactory() {
	}

	/**
	 * The server key of a region: mq.server.&lt;region&gt; when set, else mq.server.
	 */
	public static String getRegionServerKey(String region) {
		return System.getProperty("mq.server." + region) != null ? "mq.server." + region : "mq.server";
	}

	/**
	 * Topic (and consumer group) name of a queue: the vhost and the real queue name, with the dots
	 * that topic names may not hold turned into underscores.
	 */
	public static String getTopicAndGroupName(String vhost, String queueName) {
		// Example: vhost "dev" and queue "kd.app.q" give "dev_kd_app_q". Dots in the vhost are
		// replaced as well.
		return (vhost + "_" + queueName).replace('.', '_');
	}

	public static KafkaProducer<String, byte[]> getProducer(String region, String queueName, KafkaInfo kafkaInfo) {
		// region and queueName don't affect the result, because the producer depends only on the
		// host.
		return producers.computeIfAbsent(kafkaInfo.getHost(), host -> {
			Properties props = new Properties();
			props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, host);
			props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
			props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
			return new KafkaProducer<>(props);
		});
	}
}
