/*
 * Supplies a single JMS speed test built from the JMS connection info of the "demo" region.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.mq.jms.JMSSessionFactory;

public class JMSTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return Collections.singletonList(new JMSSpeedTest(JMSSessionFactory.getJmsInfoByRegion("demo")));
    }
}
