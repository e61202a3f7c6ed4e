/*
 * Immutable pair. KafkaReporter builds one per measurement, with the JSON text as msg.
 */
package kd.bos.metric.reporter.kafka;

/**
 * A message and the topic it goes to.
 */
public class KafkaMessage<T> {

	private final String topic;
	private final T msg;

	public KafkaMessage(String topic, T msg) {
		this.topic = topic;
		this.msg = msg;
	}

	public String getTopic() {
		return topic;
	}

	public T getMsg() {
		return msg;
	}
}
