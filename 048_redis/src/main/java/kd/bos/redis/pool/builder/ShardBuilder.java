/*
 * Builds a ShardedJedisPool that spreads keys across every host in the URL. All shards share one
 * password and the caller's ssl flag. The pool is registered with PoolMetric under the URL with
 * colons turned into dashes, and returned inside JedisPool0.
 */
package kd.bos.redis.pool.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.redis.pool.builder.bean.HostAndPort;
import kd.bos.redis.pool.builder.bean.RedisInfo;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.util.Pool;

/**
 * Redis分片方式 连接池对象构造
 */
public class ShardBuilder implements Pool0Builder<ShardedJedis> {

    private static final Logger logger = LoggerFactory.getLogger(ShardBuilder.class);

    @Override
    public Pool0<ShardedJedis> build(String url, boolean ssl) {
        //解析URL
        RedisInfo redisInfo = RedisInfoParser.parseUrl(url);
        //获取主机地址列表信息
        List<JedisShardInfo> infos = parseServer(redisInfo.getHostAndPorts(), redisInfo.getPassword(), ssl);
        //获取连接池详细配置
        GenericObjectPoolConfig config = new JedisPoolConfigGeneral().getGenericObjectPoolConfig();
        //创建连接池对象
        Pool<ShardedJedis> pool = new ShardedJedisPool(config, infos);

        //挂载指标
        String metricUrl = url.replaceAll(":", "-");
        // Registration is keyed by the full URL, so building twice from the same URL registers
        // gauges only for the first pool.
        PoolMetric.setPool(pool, metricUrl, config.getMaxTotal());

        //使用JedisPool0封装
        return new JedisPool0<>(pool);
    }

    /**
     * 解析Server列表
     */
    private List<JedisShardInfo> parseServer(Set<HostAndPort> hostAndPorts, String password, boolean ssl) {
        // Shard order follows the iteration order of the parsed host set. Every shard gets the
        // same password, null included.
        List<JedisShardInfo> list = new ArrayList<>();
        hostAndPorts.forEach((hostAndPort) -> {
            JedisShardInfo info = new JedisShardInfo(hostAndPort.getHost(), hostAndPort.getPort(), ssl);
            info.setPassword(password);
            list.add(info);
        });
        return list;
    }
}
