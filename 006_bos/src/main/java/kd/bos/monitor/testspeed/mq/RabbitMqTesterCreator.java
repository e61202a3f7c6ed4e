/*
 * Builds one RabbitMqSpeedTest per connection in RabbitmqFactory's pool, reading the pool map
 * through reflection on its poolMap field.
 */
package kd.bos.monitor.testspeed.mq;

import com.rabbitmq.client.Connection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;

public class RabbitMqTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        List<SpeedTest> testls = new ArrayList<>();
        try {
            // reads the static connection pool of RabbitmqFactory reflectively
            Class<?> redisfactorycl = Class.forName("kd.bos.rabbitmq.RabbitmqFactory");
            // getDeclaredField with setAccessible reaches the field even if it is private; get
            // ignores its argument for a static field.
            Field filed = redisfactorycl.getDeclaredField("poolMap");
            filed.setAccessible(true);
            Map<String, Connection> poolmap = (Map<String, Connection>) filed.get(redisfactorycl);
            poolmap.forEach((k, v) -> {
                testls.add(new RabbitMqSpeedTest(k, poolmap));
            });
            return testls;
        } catch (Exception e) {
            return testls;
        }

    }

}
