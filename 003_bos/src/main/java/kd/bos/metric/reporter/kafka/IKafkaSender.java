/*
 * Contract for a sender that publishes typed Kafka messages and releases its resources on close.
 */
package kd.bos.metric.reporter.kafka;

public interface IKafkaSender<T>
{
	void send(KafkaMessage<T> kafkaMsg);

	void close();
}
