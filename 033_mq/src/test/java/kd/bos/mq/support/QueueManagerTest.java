/*
 * Tests two QueueManager behaviours: how a region's MQ type is resolved from system properties,
 * and how a lazily initialised consumer takes over from its placeholder. TestDeclare hands out
 * TestConsumer, a NoneInitDelayConsumer subclass, so the test can tell the real consumer from the
 * placeholder by its class. Both tests restore the properties they set in finally blocks.
 */
package kd.bos.mq.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

class QueueManagerTest {

	@Test
	void mqTypeOfARegionFallsBackToMqServerAndIsTrimmed() {
		// Neither mq.server nor a region property is set yet, so the lookup fails with a message
		// that names the region.
		KDException e = assertThrows(KDException.class, () -> QueueManager.getMQType("typetest-none"));
		assertTrue(e.getMessage().contains("typetest-none"), e.getMessage());

		// The space after rocketmq is part of the value; the assertions below expect it trimmed.
		System.setProperty("mq.server", "type=rocketmq \nhost=127.0.0.1");
		System.setProperty("mq.server.typetest-own", "type=activemq");
		try {
			// typetest-a has no property of its own, so its type comes from mq.server.
			assertEquals("rocketmq", QueueManager.getMQType("typetest-a"));
			// second call is answered from the cache
			assertEquals("rocketmq", QueueManager.getMQType("typetest-b"));
			// a JMS provider is reported as jms
			assertEquals("jms", QueueManager.getMQType("typetest-own"));
		} finally {
			System.clearProperty("mq.server");
			System.clearProperty("mq.server.typetest-own");
		}
	}

	@Test
	void lazyConsumerStartsWhenItsPlaceholderWasStarted() {
		System.setProperty("mq.server.lazytest", "type=testmq");
		// With registration off, the lookup hands out a placeholder; starting it records the
		// started state that the real consumer must later inherit.
		System.setProperty("mq.consumer.register", "false");
		try {
			Consumer placeholder = QueueManager.getLazyInitConsumer("lazytest", "q");
			placeholder.start();

			// Registration is turned back on before add, so add can build a real consumer, which
			// only TestDeclare produces as a TestConsumer.
			System.setProperty("mq.consumer.register", "true");
			QueueDef def = new QueueDef();
			def.setName("q");
			def.setLazyInit(true);
			ConsumerDef consumerDef = new ConsumerDef();
			consumerDef.setClassName(NoopConsumer.class.getName());
			def.setConsumers(Collections.singletonList(consumerDef));
			QueueManager.add("lazytest", def);

			Consumer consumer = QueueManager.getLazyInitConsumer("lazytest", "q");
			assertTrue(consumer instanceof TestConsumer);
			// Started only because the placeholder had been started before the real consumer
			// existed.
			assertTrue(consumer.isStarted());
		} finally {
			System.clearProperty("mq.server.lazytest");
			System.clearProperty("mq.consumer.register");
		}
	}

	/**
	 * A listener that ignores every message; only its class name goes into the consumer
	 * definition.
	 */
	public static class NoopConsumer implements MessageConsumer {
		@Override
		public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		}
	}

	public static class TestDeclare implements QueueDeclare {
		@Override
		public void queueDeclare(String region, String queueRealName, boolean durable, Map<String, Object> args) {
		}

		@Override
		public Consumer getConsumer(String region, String queueRealName, QueueDef queueDef, ConsumerDef consumerDef,
				MessageConsumer mc) {
			return new TestConsumer();
		}
	}

	/** The real consumer the declare hands out, told apart from the placeholder by its class. */
	static class TestConsumer extends NoneInitDelayConsumer {
		TestConsumer() {
			// The queue name is null because the superclass ignores it.
			super(null);
		}
	}
}
