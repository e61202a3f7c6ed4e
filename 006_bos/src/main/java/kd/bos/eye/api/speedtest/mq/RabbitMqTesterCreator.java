/*
 * Supplies a single RabbitMQ speed test, which takes no arguments because it resolves its
 * connection on each run.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;

public class RabbitMqTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		return Collections.singletonList(new RabbitMqSpeedTest());
	}
}
