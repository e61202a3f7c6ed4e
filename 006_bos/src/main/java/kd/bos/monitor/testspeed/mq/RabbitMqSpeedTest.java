/*
 * Times a RabbitMQ publish over one pooled connection, picked by its key from the shared pool map.
 * Each doTest opens a new channel, publishes a short fixed payload to the real name of the demo
 * queue and closes the channel; exceptions are logged, not thrown.
 */
package kd.bos.monitor.testspeed.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mq.support.QueueManager;

public class RabbitMqSpeedTest implements SpeedTest {
    private static final Log logger = LogFactory.getLog(RabbitMqSpeedTest.class);

    private String k;
    /**
     * Shared with every other tester built from the same pool; only the entry for k is read, and
     * it is looked up anew on each call.
     */
    private Map<String, Connection> poolmap;

    public RabbitMqSpeedTest(String k, Map<String, Connection> poolmap) {
        this.k = k;
        this.poolmap = poolmap;
    }

    @Override
    public void doTest() {
        try {
            OperationContextCreator.getOrCreateForBos();
            String quueuName = QueueManager.getRealQueueName("demo", "demo_queue");
            Channel channel = poolmap.get(k).createChannel();
            // An empty exchange name selects the default exchange, which routes by the routing key
            // straight to the queue of that name.
            channel.basicPublish("", quueuName, null, "speed test".getBytes());
            channel.close();
        } catch (Exception e) {
            logger.error("test rabbit connect exception", e);
        }

    }

    @Override
    public String getName() {
        return "MqServerKey:" + k + "," + poolmap.get(k).getAddress() + ":" + poolmap.get(k).getPort();
    }

    @Override
    public String getDes() {
        return "publish message to the demo queue";
    }

}
