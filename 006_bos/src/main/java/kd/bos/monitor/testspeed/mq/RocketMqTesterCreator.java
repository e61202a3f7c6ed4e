/*
 * Builds a single RocketMQ tester for the demo queue. The steps run in this order because each
 * needs the one before: the real queue name and the server key for "demo", then the RocketInfo for
 * that key, then a producer for the queue on that server.
 */
package kd.bos.monitor.testspeed.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.testspeed.SpeedTest;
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
        MQProducer producer = ProducerFactory.getProducer("demo", queueRealName, rocketInfo);
        // "demo" fills the region parameter of the constructor.
        testls.add(new RocketMqSpeedTest(producer, queueRealName, "demo", serverKey, rocketInfo));
        return testls;
    }

}
