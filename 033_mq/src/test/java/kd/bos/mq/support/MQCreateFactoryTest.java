/*
 * Checks that MQFactory.get picks the factory by the region's MQ type and switches to the fakemq
 * factory on a lightweight-deploy node. The nested Recording subclasses only write their name into
 * the static used field when createSimplePublisher is called.
 */
package kd.bos.mq.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.partition.PartitionStrategy;

class MQCreateFactoryTest {

	/**
	 * Static, so the test can see which factory instance MQFactory.get created; nothing resets it
	 * between tests.
	 */
	static String used;

	@AfterEach
	void clear() {
		// Clears both properties so later tests see neither a lightweight node nor the factorytest
		// region.
		System.clearProperty("lightweightdeploy");
		System.clearProperty("mq.server.factorytest");
	}

	@Test
	void routesToTheRegionTypeAndToFakemqOnALightWeightNode() {
		System.setProperty("mq.server.factorytest", "type=rabbitmq\nhost=127.0.0.1");
		MQFactory.get().createSimplePublisher("factorytest", "q");
		assertEquals("rabbitmq", used);

		// The region is the same as before, so the change of factory comes only from the
		// lightweightdeploy property.
		System.setProperty("lightweightdeploy", "true");
		MQFactory.get().createSimplePublisher("factorytest", "q");
		assertEquals("fakemq", used);
	}

	public static class Rabbit extends Recording {
		public Rabbit() {
			super("rabbitmq");
		}
	}

	public static class Fake extends Recording {
		public Fake() {
			super("fakemq");
		}
	}

	abstract static class Recording extends MQFactory {
		private final String name;

		Recording(String name) {
			this.name = name;
		}

		@Override
		public MessagePublisher createSimplePublisher(String region, String queue) {
			used = name;
			// Returns null because the test checks only which factory was reached.
			return null;
		}

		@Override
		public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
			return null;
		}

		@Override
		public MessagePublisher $createPublisherWithRealQueueName(String region, String queueRealName) {
			return null;
		}

		@Override
		public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy s) {
			return null;
		}
	}
}
