/*
 * Integration tests that start local redis-server processes and build clients through RedisFactory
 * for the plain, sentinel, shard and cluster URL forms, checking that commands reach the right
 * servers. startServers runs before any test: it skips the whole class when REDIS_URL is missing,
 * then starts the servers. It waits until each one answers PING and the cluster reports ok.
 * stopServers closes every pool in RedisFactory's private poolMap through reflection and then
 * kills the processes.
 */
package kd.bos.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.codahale.metrics.Gauge;

import kd.bos.exception.KDException;
import kd.bos.metric.MetricSystem;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.wrapper.Wrapper;

import redis.clients.jedis.Jedis;

/**
 * Runs against Debian's redis-server: REDIS_URL (host:port, system property or environment) names
 * the server for the single pool; the test starts its own redis-server processes on 127.0.0.1 ports
 * 6390 (one-node cluster), 6391 (sentinel's master), 26390 (sentinel) and 6392 (second shard).
 */
class RedisFactoryTest {

	private static final String HOST = "127.0.0.1";
	/**
	 * Every started process, so stopServers can destroy them all.
	 */
	private static final List<Process> processes = new ArrayList<>();
	private static String url;
	/**
	 * Temporary working directory for the cluster node file, the sentinel config and the
	 * per-server logs.
	 */
	private static File dir;

	@BeforeAll
	static void startServers() throws Exception {
		url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
		Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDIS_URL is not set");
		dir = Files.createTempDirectory("redis048").toFile();
		// Cluster mode needs a node config file, and a fresh temp directory per run means no
		// earlier cluster state is reused.
		start("--port", "6390", "--cluster-enabled", "yes", "--cluster-config-file", dir + "/nodes-6390.conf");
		start("--port", "6391");
		start("--port", "6392");
		File sentinelConf = new File(dir, "sentinel.conf");
		// Sentinel needs a config file it can rewrite, and quorum 1 lets this single sentinel act
		// on master m1 at 6391.
		Files.writeString(sentinelConf.toPath(), "port 26390\nbind 127.0.0.1\nsentinel monitor m1 127.0.0.1 6391 1\n");
		processes.add(new ProcessBuilder("redis-server", sentinelConf.getPath(), "--sentinel").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "sentinel.log")).start());
		for (int port : new int[] { 6390, 6391, 6392, 26390 }) {
			awaitPing(port);
		}
		try (Jedis node = new Jedis(HOST, 6390)) {
			// A lone cluster node reaches cluster_state:ok only once it owns all 16384 slots. The
			// loop polls for that state for up to 30 seconds and then carries on either way.
			node.clusterAddSlots(IntStream.range(0, 16384).toArray());
			long end = System.currentTimeMillis() + 30000;
			while (!node.clusterInfo().contains("cluster_state:ok") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		}
	}

	private static void start(String... args) throws Exception {
		// The empty --save value and --appendonly no turn off persistence, so each run starts with
		// empty servers.
		List<String> cmd = new ArrayList<>(List.of("redis-server", "--bind", HOST, "--save", "", "--appendonly", "no"));
		Collections.addAll(cmd, args);
		processes.add(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, args[1] + ".log")).start());
	}

	private static void awaitPing(int port) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Jedis jedis = new Jedis(HOST, port)) {
				jedis.ping();
				return;
			} catch (Exception e) {
				// Retries every 100 ms and rethrows the last connection error once 30 seconds have
				// passed.
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopServers() throws Exception {
		Field field = RedisFactory.class.getDeclaredField("poolMap");
		field.setAccessible(true);
		((Map<?, ?>) field.get(null)).values().forEach(pool -> ((Pool0<?>) pool).close());
		processes.forEach(Process::destroy);
	}

	@Test
	void singlePoolSharedPerUrlWithMetrics() throws Exception {
		// The nanoTime suffix keeps the key new, so the first NX set returns OK.
		String key = "t048:single:" + System.nanoTime();
		// The pool's active-connection gauge is named after the URL with colons turned to dashes,
		// so h:6379 gives a name ending in numActive.h-6379.
		String gauge = "kd.metrics.redis.pool.numActive." + url.replaceAll(":", "-");
		try (JedisClient client = RedisFactory.getJedisClient(url)) {
			assertEquals("OK", client.set(key, "v", "NX", "EX", 60));
			assertNull(client.set(key, "w", "NX", "EX", 60), "NX keeps the value");
			assertEquals("v", client.get(key));
			// The script's del returns the number of removed keys, which is 1 here.
			assertEquals(1L, client.eval("return redis.call('del', KEYS[1])", key, Collections.emptyList()));
			assertEquals(1, gaugeValue(gauge));
			assertFalse(client.getRedisInfo().get(0).isEmpty());
		}
		assertEquals(0, gaugeValue(gauge), "close gives the connection back");
		Field field = RedisFactory.class.getDeclaredField("poolMap");
		field.setAccessible(true);
		// The pool stays cached under the raw URL after the client closes.
		assertTrue(((Map<?, ?>) field.get(null)).containsKey(url));
	}

	@Test
	void sentinelFindsMaster() throws Exception {
		String key = "t048:sentinel";
		try (JedisClient client = RedisFactory.getJedisClient("sentinel:" + HOST + ":26390?mastername=m1")) {
			client.set(key, "s");
		}
		try (Jedis master = new Jedis(HOST, 6391)) {
			// Read straight from 6391 to show that the sentinel resolved m1 to that master.
			assertEquals("s", master.get(key));
		}
	}

	@Test
	void shardSpreadsKeys() throws Exception {
		try (JedisClient client = RedisFactory.getJedisClient("shard:" + HOST + ":6391;" + HOST + ":6392")) {
			for (int i = 0; i < 50; i++) {
				client.set("t048:shard:" + i, String.valueOf(i));
			}
			assertEquals("7", client.get("t048:shard:7"));
			assertEquals(50, client.keys("t048:shard:*").size());
			assertEquals(2, client.getRedisInfo().size());
		}
		try (Jedis a = new Jedis(HOST, 6391); Jedis b = new Jedis(HOST, 6392)) {
			int onA = a.keys("t048:shard:*").size();
			int onB = b.keys("t048:shard:*").size();
			// Every key lands on exactly one shard, and with 50 keys both shards should get some.
			assertEquals(50, onA + onB);
			assertTrue(onA > 0 && onB > 0, "both shards get keys");
		}
	}

	@Test
	void clusterRoutesByKey() throws Exception {
		String clusterUrl = "cluster:" + HOST + ":6390";
		try (JedisClient client = RedisFactory.getJedisClient(clusterUrl)) {
			client.hset("t048:cluster", "f", "1");
			assertEquals(5L, client.hincrBy("t048:cluster", "f", 4));
			client.xadd("t048:stream", null, Map.of("a", "b"));
			assertEquals(1L, client.xinfoStream("t048:stream").getLength());
			// The cluster client must reject SELECT.
			assertThrows(RuntimeException.class, () -> client.select(1));
		}
		try (JedisClient client = RedisFactory.getJedisClient(clusterUrl)) {
			assertEquals("5", client.hget("t048:cluster", "f"), "the cluster stays open after close");
		}
	}

	@Test
	void wrapperPicksClientByType() {
		try (JedisClient client = Wrapper.wrap(new Jedis(HOST, 6392))) {
			assertEquals("PONG-echo", client.echo("PONG-echo"));
		}
		RuntimeException e = assertThrows(RuntimeException.class, () -> Wrapper.wrap("not a jedis"));
		// The error message names the class of the rejected argument.
		assertTrue(e.getMessage().contains("java.lang.String"));
	}

	@Test
	void lightWeightNodeLoadsFakeByName() {
		System.setProperty("lightweightdeploy", "true");
		try {
			// 007_bos is not on this part's class path
			assertThrows(KDException.class, () -> RedisFactory.getJedisClient(url));
		} finally {
			// Cleared in finally so later tests take the normal deployment path.
			System.clearProperty("lightweightdeploy");
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object gaugeValue(String name) {
		// Fails with the gauge name as its message when no such gauge has been registered.
		Gauge gauge = MetricSystem.getMetricRegistry().getGauges().get(name);
		assertNotNull(gauge, name);
		return gauge.getValue();
	}
}
