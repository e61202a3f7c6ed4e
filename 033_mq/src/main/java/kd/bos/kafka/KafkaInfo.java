/*
 * A plain holder that KafkamqFactory fills. Both fields are required there, so instances it
 * returns never hold null.
 */
package kd.bos.kafka;

/**
 * Kafka server settings of one server key: host is the bootstrap servers list, vhost the prefix of
 * the topic names.
 */
public class KafkaInfo {

	private String host;
	private String vhost;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getVhost() {
		return vhost;
	}

	public void setVhost(String vhost) {
		this.vhost = vhost;
	}
}
