/*
 * Runs the event bus against a ZooKeeper TestingServer in this JVM, used as the config center, and
 * Redis at REDIS_URL. The first test subscribes a listener that records each TextEvent with the
 * tenant it sees, then publishes and waits up to 8 s per event on a queue. The second test checks
 * RedisStore list order under a key prefix of its own.
 */
package kd.bos.xdb.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.eventbus.redis.RedisStore;
import kd.bos.zk.ZKFactory;

/**
 * An event published on a channel is stored in Redis (REDIS_URL), its sequence is written
 * to ZooKeeper (in-process), and the config-center watch wakes the channel's dispatcher, which
 * hands it to the subscribers well before the 10 s poll, under the publisher's tenant. Events that
 * ask not to reach their own node do not.
 */
class EventBusTest {

	/**
	 * Set only by the first test and null if it is skipped, which is why stop checks it.
	 */
	private static TestingServer zk;

	public static class TextEvent extends Event {
		private static final long serialVersionUID = 1L;
		/**
		 * The payload, set by the publisher.
		 */
		private String text;
		/**
		 * Filled in by the subscriber on the receiving side, not by the publisher.
		 */
		private String tenant;

		public TextEvent() {
		}

		TextEvent(String text) {
			this.text = text;
		}
	}

	@Test
	void publishedEventsReachSubscribersThroughRedisAndZooKeeper() throws Exception {
		String redis = XDBTestSupport.setting("REDIS_URL");
		assumeTrue(redis != null, "REDIS_URL is not set");
		// true starts the server at once; getConnectString reports its address.
		zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", "xdbtest");
		System.setProperty("redis.serversForCache", redis);
		XDBConfig.setupIDGenner(new XDBTestSupport.TestIDGenner());
		// Creates the cluster's common property node, the same path ConfigurationFactoryNew reads
		// for cluster xdbtest, before the factory is built.
		ZKFactory.getZKClient(zk.getConnectString()).create().creatingParentsIfNeeded()
				.forPath(ConfigUtils.getCommonPropertyPath("xdbtest"));
		// Built for its effect: its constructor runs init, which builds the global configuration
		// from configUrl and replaces the system properties.
		new ConfigurationFactoryNew();
		// The publisher's context carries tenant t1, and the subscriber must see t1 on its side.
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("t1");
		rc.setAccountId("a1");

		BlockingQueue<TextEvent> received = new LinkedBlockingQueue<>();
		EventBus.startService("xdb-test");
		EventBus.subscribe("xdb-test", TextEvent.class, e -> {
			// RequestContext.get() here shows the context the bus set up for delivery, not the
			// test thread's.
			e.tenant = RequestContext.get().getTenantId();
			received.add(e);
		});

		EventBus.publish("xdb-test", new TextEvent("hello"));
		// poll returns null after 8 s, so a missing event fails on the next line with a
		// NullPointerException.
		TextEvent e = received.poll(8, TimeUnit.SECONDS);
		assertEquals("hello", e.text);
		assertEquals("t1", e.tenant);

		TextEvent own = new TextEvent("own");
		// own is flagged not to reach its publisher's node. Publisher and subscriber share this
		// JVM, so the next event received must be world.
		own.setIgnoreConsumeByMySelf(true);
		EventBus.publish("xdb-test", own);
		EventBus.publish("xdb-test", new TextEvent("world"));
		assertEquals("world", received.poll(8, TimeUnit.SECONDS).text);
	}

	@Test
	void redisListsKeepTheOrderTheyWereAddedIn() {
		String redis = XDBTestSupport.setting("REDIS_URL");
		assumeTrue(redis != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", redis);
		// The nanoTime prefix gives each run its own keys, so list l starts empty.
		RedisStore store = new RedisStore("xdbtest#" + System.nanoTime() + '#');
		store.listAddLast("l", "b");
		store.listAddLast("l", "c");
		// a goes in front of b and c, which were added at the end, giving a, b, c.
		store.listAddFirst("l", "a");
		assertEquals(Arrays.asList("a", "b", "c"), store.listGetAll("l"));
		assertEquals("a", store.listGetFirst("l"));
	}

	@AfterAll
	static void stop() throws Exception {
		if (zk != null) {
			zk.close();
		}
	}
}
