/*
 * Chooses the tester creator that matches the MQ type configured for "demo" and returns its
 * testers.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.mq.support.QueueManager;

public class MqTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		String type = QueueManager.getMQType("demo");
		// A null type makes this string switch throw NullPointerException.
		switch (type) {
			case "jms":
				return new JMSTesterCreator().getTesters();
			case "rocketmq":
				return new RocketMqTesterCreator().getTesters();
			case "kafka":
				return new KafkaTesterCreator().getTesters();
			// Any type other than jms, rocketmq or kafka is treated as RabbitMQ.
			default:
				return new RabbitMqTesterCreator().getTesters();
		}
	}
}
