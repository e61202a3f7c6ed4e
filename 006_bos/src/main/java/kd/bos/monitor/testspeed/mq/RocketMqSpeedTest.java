/*
 * Times a RocketMQ send through a producer prepared by RocketMqTesterCreator. doTest wraps a fixed
 * text in a framework Message, encodes it with MessageSerde, and sends the bytes as a RocketMQ
 * message to the topic derived from the server's vhost and the queue name. Exceptions are logged,
 * not thrown, so a failed send shows only in the log and in the measured time.
 */
package kd.bos.monitor.testspeed.mq;

import java.security.SecureRandom;
import java.util.Random;

import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rocketmq.RocketInfo;

import org.apache.rocketmq.client.producer.MQProducer;

public class RocketMqSpeedTest implements SpeedTest {
    private static final Log logger = LogFactory.getLog(RocketMqSpeedTest.class);

    /**
     * Shared by all instances; supplies the inner id of each message.
     */
    private static Random random = new SecureRandom();
    private MQProducer producer;
    private String queueName;
    private String serverKey;
    private RocketInfo rocketInfo;

    public RocketMqSpeedTest(MQProducer producer, String queueName, String region, String serverKey, RocketInfo rocketInfo) {
        this.producer = producer;
        this.queueName = queueName;
        this.serverKey = serverKey;
        this.rocketInfo = rocketInfo;
    }

    @Override
    public void doTest() {
        try {
            OperationContextCreator.getOrCreateForBos();
            Message message = toMessage("rocketmq speed test");
            byte[] bytes = MessageSerde.get().encode(message);
            // The topic name is derived from the vhost in rocketInfo and the real queue name given
            // at construction.
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
            org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(groupAndTopicName, "*", bytes);
            // Synchronous send; its result is discarded, so only an exception marks a failure.
            producer.send(rocketMessage);
        } catch (Exception e) {
            logger.error("test RocketMq connect exception", e);
        }
    }

    @Override
    public String getName() {
        return "MqServerKey:" + serverKey + "," + rocketInfo.getHost();
    }

    @Override
    public String getDes() {
        return "RocketMq publish message to the demo queue";
    }

    /**
     * Each call creates a new MQ request context and a random inner id, so repeated tests never
     * reuse a message object.
     */
    private Message toMessage(Object body) {
        Message message = new Message();
        message.setBody(body);
        // 创建上下文对象
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        message.setInnerId(random.nextLong());
        return message;
    }

}
