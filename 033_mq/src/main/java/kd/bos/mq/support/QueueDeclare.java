/*
 * For each broker type, declares queues and builds their consumers. get looks up the
 * implementation by the MQ type name through ExtensionFactory.
 */
package kd.bos.mq.support;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * 一类 MQ 的队列声明与消费者创建, 以扩展(kd.bos.mq.support.QueueDeclare)按 MQ 类型名登记
 */
public interface QueueDeclare {

	static QueueDeclare get(String mqType) {
		return ExtensionFactory.getExtensionFacotry(QueueDeclare.class).getExtension(mqType);
	}

	void queueDeclare(String region, String queueRealName, boolean durable, Map<String, Object> args);

	/**
	 * Builds the Consumer for one consumer definition of the queue; mc is the MessageConsumer that
	 * receives its messages.
	 */
	Consumer getConsumer(String region, String queueRealName, QueueDef queueDef, ConsumerDef consumerDef,
			MessageConsumer mc);
}
