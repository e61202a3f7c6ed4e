/*
 * Parses the properties text stored under the server key into a KafkaInfo and caches it per key
 * for the life of the class. A missing property, host or vhost raises a NullPointerException,
 * which is wrapped into KDException with mqServerConfiguration.
 */
package kd.bos.kafka;

import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Kafka settings per server key, read from the system property of that key (properties text: host,
 * vhost), and kept once read.
 */
public class KafkamqFactory {

	/**
	 * Once a key is cached, later changes to its system property are not read again.
	 */
	private static final Map<String, KafkaInfo> kafkaInfoMap = new ConcurrentHashMap<>();

	private KafkamqFactory() {
	}

	public static KafkaInfo getKafkaInfo(String serverKey) {
		// computeIfAbsent builds an entry at most once per key. A failing build throws and caches
		// nothing, so the next call tries again.
		return kafkaInfoMap.computeIfAbsent(serverKey, KafkamqFactory::createKafkaInfo);
	}

	private static KafkaInfo createKafkaInfo(String serverKey) {
		try {
			Properties prop = new Properties();
			prop.load(new StringReader(Objects.requireNonNull(System.getProperty(serverKey), "kafka server not config for " + serverKey)));
			KafkaInfo info = new KafkaInfo();
			info.setHost(Objects.requireNonNull(prop.getProperty("host"), "kafka host can't be empty."));
			info.setVhost(Objects.requireNonNull(prop.getProperty("vhost"), "kafka vhost can't be empty."));
			return info;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.mqServerConfiguration, e.getMessage());
		}
	}
}
