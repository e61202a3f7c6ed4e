/*
 * Times Redis operations through a client from RedisFactory for the configured URL. With no test
 * method it times a full set/get/del of a fixed key, including getting the client. With a method
 * it first stores the key and then times only that single set, get or delete. The key is built
 * from the instance id, so tests run from different instances do not share a key.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisSpeedTest implements SpeedTest {
    private String url;
    private String testMethod;
    /**
     * Built once per class load from the instance id, and used as both key and value.
     */
    private static final String MAGIC = "speedtest-k-" + Instance.getInstanceId();

    public RedisSpeedTest(String url, String testMethod) {
        this.url = url;
        this.testMethod = testMethod;
    }

    /**
     * Leaves testMethod null, which makes test() and getDes() use the combined set/get/del mode.
     */
    public RedisSpeedTest(String url) {
        this.url = url;
    }

    @Override
    public long test() {
        if (testMethod == null) {
            // In this mode the time also includes getting and closing the client.
            long start = System.currentTimeMillis();
            doTest();
            return System.currentTimeMillis() - start;
        }

        long testTime = 0;
        try (JedisClient client = RedisFactory.getJedisClient(url)) {

            String key = MAGIC + "-" + testMethod;
            // The key is stored before timing starts, so a timed get finds a value and a timed
            // delete has something to remove.
            client.set(key, MAGIC);
            long start = System.currentTimeMillis();

            if ("set".equals(this.testMethod)) {
                client.set(key, MAGIC);
            } else if ("get".equals(this.testMethod)) {
                client.get(key);
            } else {
                client.del(key);
            }

            testTime = System.currentTimeMillis() - start;
            // Cleanup after timing, so keys from each method are not left behind.
            client.del(key);
        }
        return testTime;
    }

    @Override
    public void doTest() {
        try (JedisClient client = RedisFactory.getJedisClient(url)) {
            client.set(MAGIC, MAGIC);
            client.get(MAGIC);
            client.del(MAGIC);
        }
    }

    @Override
    public String getName() {
        return "Redis";
    }

    @Override
    public String getUrl() {
        // Drops the part after the last slash, for example "host:6379/0" becomes "host:6379"; a
        // URL with no slash is returned unchanged.
        int slashIndex = url.lastIndexOf('/');

        if (slashIndex != -1) {
            return url.substring(0, slashIndex);
        }

        return url;
    }

    @Override
    public String getDes() {
        return testMethod == null ? "set/get/del" : testMethod;
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());

            // Redis limits are tight: 5 ms gives status 1, 6 ms gives 2 and 21 ms gives 3.
            if (timestamp >= 0 && timestamp <= 5) {
                info.setStatus(1);
            } else if (timestamp > 5 && timestamp <= 20) {
                info.setStatus(2);
            } else if (timestamp > 20) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);
        } catch (Exception e) {
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }
    }

    @Override
    public String getStatusDes() {
        return "正常：<=5ms, 慢：>5ms&<=20ms, 超慢：>20ms";
    }
}
