/*
 * Hands out Redis clients by URL string: getJedisClient skips Redis entirely on a light-weight
 * node, rejects a blank URL, then lazily builds one Pool0 per distinct URL in poolMap and wraps a
 * resource borrowed from it. createPool picks a builder from the URL prefix, and unprefixed or
 * "redis:" URLs go to createSinglePool. The map key is the URL as given, untrimmed, so URLs
 * differing only in surrounding spaces get separate pools.
 */
package kd.bos.redis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.builder.ClusterBuilder;
import kd.bos.redis.pool.builder.PoolMetric;
import kd.bos.redis.pool.builder.RedisInfoParser;
import kd.bos.redis.pool.builder.SentinelBuilder;
import kd.bos.redis.pool.builder.ShardBuilder;
import kd.bos.redis.pool.builder.bean.HostAndPort;
import kd.bos.redis.pool.builder.bean.RedisInfo;
import kd.bos.redis.wrapper.Wrapper;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis clients by URL. A URL is "[redis:|sentinel:|shard:|cluster:]host:port[,host:port...][/password][?settings]"
 * (see RedisInfoParser); without a prefix it names one server. One pool is kept per URL. A
 * light-weight node gets 007_bos's in-process fake instead.
 */
public class RedisFactory {

	private static final String REDIS = "redis:";
	private static final String SENTINEL = "sentinel:";
	private static final String SHARD = "shard:";
	private static final String CLUSTER = "cluster:";
	private static final String FAKE_CLIENT = "kd.bos.fake.redis.JedisClientFake";
	private static final int TIMEOUT = 5000;

	/**
	 * Read by name (reflection) by the monitor pages: its keys are the URLs in use.
	 */
	private static Map<String, Pool0<?>> poolMap = new ConcurrentHashMap<>();

	public static JedisClient getJedisClient(String url) {
		if (Instance.isLightWeightDeploy()) {
			return getFakeClient();
		}
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(BosErrorCode.jedisInvalidURIException, "redis url is empty");
		}
		// computeIfAbsent runs createPool at most once per key even under concurrent calls; if
		// creation throws, nothing is stored and the next call tries again.
		Pool0<?> pool = poolMap.computeIfAbsent(url, RedisFactory::createPool);
		return Wrapper.wrap(pool.getResource(), url);
	}

	private static Pool0<?> createPool(String url) {
		// Boolean.getBoolean is true only when the system property redis.ssl equals "true"
		// ignoring case, and it applies to every kind of URL.
		boolean ssl = Boolean.getBoolean("redis.ssl");
		String u = url.trim();
		// Prefixes are stripped before the builders see the URL, e.g. "sentinel:h1:26379,h2:26379"
		// passes "h1:26379,h2:26379".
		if (u.startsWith(SENTINEL)) {
			return new SentinelBuilder().build(u.substring(SENTINEL.length()), ssl);
		} else if (u.startsWith(SHARD)) {
			return new ShardBuilder().build(u.substring(SHARD.length()), ssl);
		} else if (u.startsWith(CLUSTER)) {
			return new ClusterBuilder().build(u.substring(CLUSTER.length()), ssl);
		}
		if (u.startsWith(REDIS)) {
			u = u.substring(REDIS.length());
		}
		return createSinglePool(u, ssl);
	}

	private static Pool0<?> createSinglePool(String url, boolean ssl) {
		RedisInfo info = RedisInfoParser.parseUrl(url);
		Set<HostAndPort> hostAndPorts = info.getHostAndPorts();
		// A single pool takes exactly one host, so a comma-separated list is rejected here.
		if (hostAndPorts.size() > 1) {
			throw new KDException(BosErrorCode.jedisInvalidURIException,
					"a single redis url names one server, use shard:, sentinel: or cluster: for more: " + url);
		}
		HostAndPort hostAndPort = hostAndPorts.iterator().next();
		JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();
		// TIMEOUT goes to Jedis as the timeout in milliseconds.
		JedisPool pool = new JedisPool(config, hostAndPort.getHost(), hostAndPort.getPort(), TIMEOUT,
				info.getPassword(), ssl);
		// Colons become hyphens in the metric name, e.g. "h1:6379" becomes "h1-6379"; the config's
		// max total is passed alongside.
		PoolMetric.setPool(pool, url.replaceAll(":", "-"), config.getMaxTotal());
		return new JedisPool0<>(pool);
	}

	private static JedisClient getFakeClient() {
		try {
			// getInstance is static, hence the null target; its result must be a JedisClient or
			// the cast fails.
			return (JedisClient) Class.forName(FAKE_CLIENT).getMethod("getInstance").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.jedisException, "redis fake is not available: " + FAKE_CLIENT);
		}
	}
}
