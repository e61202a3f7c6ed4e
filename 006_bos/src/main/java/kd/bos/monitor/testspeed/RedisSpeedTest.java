/*
 * Times getting a Redis client for one url, then a set, get and del of a key named after this
 * instance, then closing the client. The stage timings are stored as a string. When a stage fails,
 * the completed stages and the exception are kept and an IllegalStateException is thrown, which
 * SpeedTest.getTestResult records as time 0.
 */
package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisSpeedTest implements SpeedTest {
	private String url;
	private String lastDetailTestInfo = "";

	/**
	 * Prefix of the test key; appending the instance id gives each instance its own key, and del
	 * removes it again.
	 */
	private static final String SPEED_TEST = "speedtest-k-";

	public RedisSpeedTest(String url) {
		this.url = url;
	}

	@Override
	public void doTest() {
		List<DetailSpeedItem> ls = new ArrayList<>(2);
		long start = System.currentTimeMillis();
		try (JedisClient client = RedisFactory.getJedisClient(url)) {
			ls.add(new DetailSpeedItem("getJedisClient", System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
			client.set(SPEED_TEST + Instance.getInstanceId(), "speedtest-v-" + Instance.getInstanceId());
			ls.add(new DetailSpeedItem("set", System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
			client.get(SPEED_TEST + Instance.getInstanceId());
			ls.add(new DetailSpeedItem("get", System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
			client.del(SPEED_TEST + Instance.getInstanceId());
			ls.add(new DetailSpeedItem("del", System.currentTimeMillis() - start));
			// This clock start is the baseline for "closeJedisClient", which therefore covers the
			// client close done by try-with-resources.
			start = System.currentTimeMillis();
		} catch (Exception e) {
			// On failure, lastDetailTestInfo holds the steps completed and the error.
			lastDetailTestInfo = ls.toString() + " " + e;
			throw new IllegalStateException("redis speed test failed: " + url, e);
		}
		ls.add(new DetailSpeedItem("closeJedisClient", System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		lastDetailTestInfo = ls.toString();
	}

	@Override
	public String getName() {
		return url;
	}

	@Override
	public String getDes() {
		return "redis (set/get/del)";
	}

	@Override
	public String getLastDetailTestInfo() {
		return lastDetailTestInfo;
	}

}
