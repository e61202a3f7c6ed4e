/*
 * Sends one encoded platform message to a RocketMQ topic through a producer handed in by the
 * creator. toMessage() adds an MQ request context and a random inner id, MessageSerde turns it
 * into bytes, and the topic name comes from the vhost and the real queue name. Any failure is
 * rethrown as a RuntimeException carrying the original message.
 */
package kd.bos.eye.api.speedtest.mq;

import java.security.SecureRandom;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rocketmq.RocketInfo;

import org.apache.rocketmq.client.producer.MQProducer;

public class RocketMqSpeedTest implements SpeedTest {

	/**
	 * Shared by all instances to draw the inner id of each test message.
	 */
	private static Random random = new SecureRandom();

	private MQProducer producer;

	private String queueName;

	private String serverKey;

	private RocketInfo rocketInfo;

	public RocketMqSpeedTest(MQProducer producer, String queueName, String region, String serverKey, RocketInfo rocketInfo) {
		this.producer = producer;
		this.queueName = queueName;
		this.serverKey = serverKey;
		this.rocketInfo = rocketInfo;
	}

	@Override
	public void doTest() {
		try {
			Message message = toMessage("rocketmq speed test");
			byte[] bytes = MessageSerde.get().encode(message);
			String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
			// The encoded platform message becomes the body of a RocketMQ message with tag "*".
			org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(groupAndTopicName, "*", bytes);
			// MQProducer.send(Message) is the synchronous form, so it waits for the broker's
			// reply; the SendResult is not kept.
			producer.send(rocketMessage);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return "Mq";
	}

	@Override
	public String getUrl() {
		// Reports the server key together with the RocketMQ host it resolved to.
		return "MqServerKey:" + this.serverKey + "," + this.rocketInfo.getHost();
	}

	@Override
	public String getDes() {
		return "RocketMq publish message to the demo queue";
	}

	/**
	 * Builds the platform Message envelope with an MQ request context and a random id.
	 */
	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(random.nextLong());
		return message;
	}
}
