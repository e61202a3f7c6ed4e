/*
 * Resolves the Kafka setup of the "demo" region and returns one KafkaSpeedTest for it. The real
 * demo queue name and the region's server key are looked up first, the server key selects the
 * KafkaInfo, and all three feed ProducerFactory to obtain the producer the test sends with.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.mq.kafka.ProducerFactory;
import kd.bos.mq.support.QueueManager;

import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();

		String queueRealName = QueueManager.getRealQueueName("demo", "demo_queue");
		String serverKey = ProducerFactory.getRegionServerKey("demo");
		KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
		// The producer is obtained once here and reused by every doTest() call on the returned
		// tester.
		KafkaProducer<String, byte[]> producer = ProducerFactory.getProducer("demo", queueRealName, kafkaInfo);

		testls.add(new KafkaSpeedTest(producer, queueRealName, "demo", serverKey, kafkaInfo));
		return testls;
	}
}
