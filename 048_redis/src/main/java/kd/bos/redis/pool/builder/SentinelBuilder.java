/*
 * Builds a pool of connections to the master that a set of Redis Sentinels report. The master
 * name, the passwords and the sentinel addresses come from the URL. The resulting
 * JedisSentinelPool is registered with PoolMetric and wrapped in JedisPool0.
 */
package kd.bos.redis.pool.builder;

import java.util.HashSet;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.redis.pool.builder.bean.RedisInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class SentinelBuilder implements Pool0Builder<Jedis> {

    private static final String MASTERNAME = "mymaster";
    private static final String MASTERNAME_KEY = "mastername";
    private static final String PASS = "password";
    private static final String SENTINEL_PASSWORD = "sentinelpassword";

    private static final Logger logger = LoggerFactory.getLogger(SentinelBuilder.class);

    @Override
    public Pool0<Jedis> build(String url, boolean ssl) {
        String password = null;
        String masterName = MASTERNAME;
        String sentinelPassword = null;
        RedisInfo redisInfo = RedisInfoParser.parseUrl(url);
        // When the URL has properties, the master name defaults to mymaster and both passwords
        // come only from those properties. The URL's own password is used only when there are no
        // properties.
        if (redisInfo.getProperties() != null) {
            masterName = redisInfo.getProperties().getProperty(MASTERNAME_KEY, MASTERNAME);
            password = redisInfo.getProperties().getProperty(PASS);
            sentinelPassword = redisInfo.getProperties().getProperty(SENTINEL_PASSWORD);
        } else {
            password = redisInfo.getPassword();
        }

        Set<String> sentinelHosts = parseServer(redisInfo);
        JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();
        JedisSentinelPool pool;
        // Without a sentinel password, the short constructor uses a 5000 ms timeout. With one, the
        // decoded value is used to log in to the sentinels, with 5000 ms connect and read timeouts
        // for data and sentinel connections, database 0 and no client names.
        if (sentinelPassword == null)
            pool = new JedisSentinelPool(masterName, sentinelHosts, config, 5000, password);
        else {
            sentinelPassword = Encrypters.decode(sentinelPassword);
            pool = new JedisSentinelPool(masterName, sentinelHosts, config, 5000, 5000, password, 0,
                    null, 5000, 5000, sentinelPassword, null);
        }

        //挂载指标
        String metricUrl = url.replaceAll(":", "-");
        // The metric key is the whole URL with every colon changed to a dash.
        PoolMetric.setPool(pool, metricUrl, config.getMaxTotal());

        return new JedisPool0<>(pool);
    }

    private Set<String> parseServer(RedisInfo redisInfo) {
        Set<String> sentinelHosts = new HashSet<>();
        // Each address is passed in its string form, which JedisSentinelPool parses as a sentinel
        // host and port.
        redisInfo.getHostAndPorts().forEach((hostAndPort -> {
            sentinelHosts.add(hostAndPort.toString());
        }));
        return sentinelHosts;
    }
}
