/*
 * Publishes one encoded message to the demo queue over a new channel on the "mq.server" RabbitMQ
 * connection. The real queue name is looked up on each run, the message is built by toMessage()
 * and encoded by MessageSerde, and any failure is rethrown as a RuntimeException.
 */
package kd.bos.eye.api.speedtest.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.id.IDService;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

public class RabbitMqSpeedTest implements SpeedTest {

	@Override
	public void doTest() {
		Connection connection = RabbitmqFactory.getConnection("mq.server");
		// try-with-resources closes the channel after the publish, even when it fails; only the
		// channel is closed here, not the connection.
		try (Channel channel = connection.createChannel()) {
			String queueName = QueueManager.getRealQueueName("demo", "demo_queue");
			byte[] bytes = MessageSerde.get().encode(toMessage("speed test"));
			// The queue name is the routing key, and no message properties are sent.
			channel.basicPublish("", queueName, null, bytes);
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
		// Host and port come from ConfigPicker rather than from the connection used by doTest().
		ConfigPicker configPicker = new ConfigPicker();
		return "MqServerKey:" + "mq.server," + configPicker.getHost() + ":" + configPicker.getPort();
	}

	@Override
	public String getDes() {
		return "publish message to the demo queue";
	}

	/**
	 * Builds the Message envelope with an MQ request context, an id from IDService and the message
	 * time.
	 */
	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(IDService.get().genLongId());
		message.setMessageTime();
		return message;
	}
}
