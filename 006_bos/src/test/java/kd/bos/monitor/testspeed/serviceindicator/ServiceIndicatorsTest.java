package kd.bos.monitor.testspeed.serviceindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.TestServers;
import kd.bos.monitor.testspeed.KDConnectionTesterCreator;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;

/**
 * The Redis, DB and RabbitMQ channel indicators join 042's chain through META-INF/services;
 * a touch probes the real Redis and PostgreSQL, and a Redis that can't be reached makes the redis
 * indicator OVERLOAD (a connection failure is not an ERROR) while the node still answers.
 */
class ServiceIndicatorsTest {

	private static TestingServer zk;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(System.getenv("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", "indtest");
		TestServers.redis();
		TestServers.accounts();
		TestServers.rabbit();
		// the first database probe opens the data sources and the pool: done once here, so the
		// indicator times a running node
		new KDConnectionTesterCreator().getTesters().forEach(SpeedTest::doTest);
	}

	@AfterAll
	static void stop() throws Exception {
		if (zk != null) {
			zk.close();
		}
	}

	@Test
	void probesRedisDbAndRabbitChannels() throws Exception {
		Map<String, Indicator> indicators = IndicatorChain.getInstance().getIndicators();
		AbstractIndicator redis = (AbstractIndicator) indicators.get("redis");
		AbstractIndicator db = (AbstractIndicator) indicators.get("db");
		Indicator rabbit = indicators.get("rabbitmqchannel");
		ChannelFactory.getChannel("demo").close();

		IndicatorChain.getInstance().touch();
		settle(redis, db);
		// a slow machine may be BUSY, never worse
		assertTrue(redis.getHealthLevel().getLevel() <= HealthLevel.BUSY.getLevel(), redis.getHealthDetail());
		assertTrue(redis.getHealthDetail().matches("avg access time\\(ms\\): \\d+"), redis.getHealthDetail());
		assertTrue(db.getHealthLevel().getLevel() <= HealthLevel.BUSY.getLevel(), db.getHealthDetail());
		assertTrue(db.getTestTime().matches("\\[\\d+]"), db.getTestTime());
		assertEquals(HealthLevel.NORMAL, rabbit.getHealthLevel());
		assertEquals("rabbit mq channel get null times: 0", rabbit.getHealthDetail());

		String url = System.getProperty("redis.serversForCache");
		System.setProperty("redis.serversForCache", "127.0.0.1:1");
		try {
			redis.touch();
			settle(redis);
			assertEquals(HealthLevel.OVERLOAD, redis.getHealthLevel(), redis.getHealthDetail());
			assertTrue(redis.canResponse());
			assertTrue(redis.getHealthDetail().contains("127.0.0.1:1,"), redis.getHealthDetail());
		} finally {
			System.setProperty("redis.serversForCache", url);
		}
	}

	private static void settle(AbstractIndicator... indicators) throws InterruptedException {
		for (AbstractIndicator indicator : indicators) {
			for (int i = 0; i < 200 && indicator.count.get() > 0; i++) {
				Thread.sleep(50);
			}
		}
	}
}
