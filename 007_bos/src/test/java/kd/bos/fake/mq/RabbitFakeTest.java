/*
 * On a light-weight node with mq.server type fakemq, checks four things: a queue keeps a message
 * published before its consumer exists, later messages are delivered, a broadcast reaches a static
 * method by class and method name, and a msgjet channel's send reaches each registered customer.
 * All deliveries land in blocking queues, and each poll gives up after 5 seconds.
 */
package kd.bos.fake.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.msgjet.channel.Channel;

public class RabbitFakeTest {

	/**
	 * Shared by Recorder and onBroadcast, so queue and broadcast messages arrive in one queue, and
	 * each poll takes the next in arrival order.
	 */
	private static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	public static class Recorder implements MessageConsumer {
		@Override
		public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
			received.add(message);
		}
	}

	/**
	 * The broadcast's target, called by class and method name with the broadcast argument as text.
	 */
	public static void onBroadcast(String text) {
		received.add("broadcast:" + text);
	}

	@BeforeAll
	static void lightWeightNode() {
		// Set before any MQFactory call so the fake broker is the one chosen.
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("mq.server", "type=fakemq");
	}

	@Test
	void queuesAndBroadcastsOnTheFake() throws Exception {
		// published before the consumer starts: the queue keeps it until then
		MQFactory.get().createSimplePublisher("fake", "q1").publish("m1");
		ConsumerDef consumer = new ConsumerDef();
		consumer.setClassName(Recorder.class.getName());
		QueueDef queue = new QueueDef();
		queue.setName("q1");
		queue.setConsumers(Collections.singletonList(consumer));
		QueueManager.add("fake", queue);
		// m1 can arrive only once QueueManager.add has started Recorder on q1.
		assertEquals("m1", received.poll(5, TimeUnit.SECONDS));
		MQFactory.get().createSimplePublisher("fake", "q1").publish("m2");
		assertEquals("m2", received.poll(5, TimeUnit.SECONDS));

		BroadcastService.registerBroadcastConsumer();
		BroadcastService.broadcastMessage(RabbitFakeTest.class.getName(), "onBroadcast", "x");
		assertEquals("broadcast:x", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void msgjetChannelReachesEveryRegisteredChannel() throws Exception {
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		Channel.reciver.addListener(texts::add);
		// Two registrations and one send: the listener is expected to see hi twice, once per
		// registered channel.
		new RabbitMsgjetChannelFake().registerCustomer();
		new RabbitMsgjetChannelFake().registerCustomer();
		new RabbitMsgjetChannelFake().send("hi");
		assertEquals(Arrays.asList("hi", "hi"),
				Arrays.asList(texts.poll(5, TimeUnit.SECONDS), texts.poll(5, TimeUnit.SECONDS)));
	}
}
