/*
 * Resolves the RocketMQ setup of the "demo" region and returns one RocketMqSpeedTest for it. The
 * real demo queue name and the region's server key are looked up first, the server key selects the
 * RocketInfo, and all three feed ProducerFactory to obtain the producer the test sends with.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.producer.MQProducer;

public class RocketMqTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();

		String queueRealName = QueueManager.getRealQueueName("demo", "demo_queue");
		String serverKey = ProducerFactory.getRegionServerKey("demo");
		RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
		// The producer is obtained once here and reused by every doTest() call on the returned
		// tester.
		MQProducer producer = ProducerFactory.getProducer("demo", queueRealName, rocketInfo);

		testls.add(new RocketMqSpeedTest(producer, queueRealName, "demo", serverKey, rocketInfo));
		return testls;
	}
}
