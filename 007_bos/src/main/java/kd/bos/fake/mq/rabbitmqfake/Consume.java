/*
 * Callback set on a fake queue to receive messages as plain objects.
 */
package kd.bos.fake.mq.rabbitmqfake;

public interface Consume {
	void consume(Object message);
}
