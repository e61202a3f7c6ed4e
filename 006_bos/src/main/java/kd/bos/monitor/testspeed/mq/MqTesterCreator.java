/*
 * Chooses testers by the MQ type configured for "demo": exactly "rocketmq" delegates to
 * RocketMqTesterCreator, and every other value falls back to RabbitMqTesterCreator.
 */
package kd.bos.monitor.testspeed.mq;

import java.util.List;

import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.mq.support.QueueManager;

public class MqTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        String type = QueueManager.getMQType("demo");
        switch(type){
        case "rocketmq":
            return new RocketMqTesterCreator().getTesters();
        default:
            return new RabbitMqTesterCreator().getTesters();
        }
    }

    
}
