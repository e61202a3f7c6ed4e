/*
 * Starts an embedded single-node Kafka broker with the demo queue's topic already created, and
 * points region demo at it with vhost kd before the console starts. The test reads the last
 * speed-test row, then consumes the topic to find one message. The topic name is worked out the
 * way the Kafka ProducerFactory does it, from vhost kd and the real name of demo_queue.
 */
package kd.bos.eye.api.speedtest.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;
import kd.bos.mq.kafka.ProducerFactory;
import kd.bos.mq.support.QueueManager;

/**
 * Kafka: with region demo on Kafka (an embedded broker) the speed test's MQ row times a
 * publish of the demo queue's message to its topic, where it arrives.
 */
class KafkaSpeedTestTest {

	private static EmbeddedKafkaBroker broker;
	private static String topic;

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		TestServers.zk();
		topic = ProducerFactory.getTopicAndGroupName("kd", QueueManager.getRealQueueName("demo", "demo_queue"));
		// One broker, no controlled shutdown, one partition, and the topic created up front so the
		// publish and the later subscription both find it.
		broker = new EmbeddedKafkaBroker(1, false, 1, topic);
		// afterPropertiesSet starts the broker; getBrokersAsString is read after this call.
		broker.afterPropertiesSet();
		System.setProperty("mq.server.demo", "type=kafka\nhost=" + broker.getBrokersAsString() + "\nvhost=kd");
		TestServers.console();
	}

	@AfterAll
	static void stop() {
		if (broker != null) {
			broker.destroy();
		}
	}

	@Test
	void publishesToTheDemoTopic() throws Exception {
		JSONArray rows = JSON.parseObject(TestServers.eyeGet("/eye/speedtest")).getJSONArray("data");
		// The MQ row is the last in the list.
		JSONObject mq = rows.getJSONObject(rows.size() - 1);
		assertEquals("Mq", mq.getString("subject"), rows.toString());
		assertEquals("MqServerKey:mq.server.demo," + broker.getBrokersAsString(), mq.getString("url"));
		assertTrue(mq.getString("elapsedTime").matches("\\d+ms"), mq.toString());

		// earliest lets the new group read a message published before it subscribed; poll waits up
		// to 20 s, and exactly one record means one publish.
		Map<String, Object> props = Map.of("bootstrap.servers", broker.getBrokersAsString(), "group.id", "speedtest",
				"auto.offset.reset", "earliest");
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(Collections.singletonList(topic));
			ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofSeconds(20));
			assertEquals(1, records.count());
		}
	}
}
