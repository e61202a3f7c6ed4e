/*
 * Publishes one text message to the demo queue through the MQ factory's simple publisher; the
 * JMSInfo is read only to build the url and description strings.
 */
package kd.bos.eye.api.speedtest.mq;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.jms.JMSInfo;

public class JMSSpeedTest implements SpeedTest {

    private JMSInfo jmsInfo;

    public JMSSpeedTest(JMSInfo jmsInfo) {
        this.jmsInfo = jmsInfo;
    }

    @Override
    public void doTest() {
        // The publisher comes from MQFactory for the "demo" region, not from jmsInfo.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("demo", "demo_queue");
        pub.publish("speed test");
        pub.close();
    }

    @Override
    public String getName() {
        return "MQ";
    }

    @Override
    public String getUrl() {
        return "MqServerKey:" + "mq.server," + this.jmsInfo.getBrokerUrl();
    }

    @Override
    public String getDes() {
        return this.jmsInfo.getType() + " publish message to the demo queue";
    }
}
