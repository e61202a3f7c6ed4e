/*
 * Builds a Redis Cluster client from a connection URL and returns it as a single pooled object.
 * build parses the URL into host-port pairs and a password, then creates one JedisCluster with the
 * shared pool settings. Next it registers pool gauges for each node pool the cluster holds, keyed
 * by that node's host and port. The cluster itself is wrapped in SinglePool0 instead of a pool of
 * connections.
 */
package kd.bos.redis.pool.builder;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.redis.pool.SinglePool0;
import kd.bos.redis.pool.builder.bean.RedisInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Client;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis Cluster连接池对象构造
 */
public class ClusterBuilder implements Pool0Builder<JedisCluster> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterBuilder.class);

    @Override
    public Pool0<JedisCluster> build(String url, boolean ssl) {
        //解析URL
        RedisInfo redisInfo = RedisInfoParser.parseUrl(url);
        // Uses a 2000 ms connect timeout, a 5000 ms read timeout and at most 5 attempts per
        // command.
        Set<HostAndPort> hosts = parseServer(redisInfo);
        //获取连接池配置信息
        JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();
        //创建Cluster对象
        JedisCluster jedis = createInstance(config, hosts, redisInfo.getPassword());

        // Has to run after the cluster is created, because the node pools it walks come from the
        // constructed JedisCluster.
        attachMetric(jedis, config);
        //使用SinglePool0封装
        return new SinglePool0<>(jedis);
    }

    /**
     * 初始化Cluster
     */
    private JedisCluster createInstance(JedisPoolConfig config, Set<HostAndPort> hosts, String password) {
        // 2000 connectionTimeout 单位ms
        // 5000 soTimeout 单位ms
        // 5 maxAttempts
        return new JedisCluster(hosts, 2000, 5000, 5, password, config);
    }

    /**
     * Borrows one connection from each node pool only to read its host and port, and registers
     * that pool with PoolMetric. It then closes the connection so it goes back to the pool.
     */
    private void attachMetric(JedisCluster jedis, JedisPoolConfig config) {
        jedis.getClusterNodes().values().forEach(x -> {
            Jedis jed = x.getResource();

            // 通过反射读取连接的host与port，作为指标名称
            Field[] fs = jed.getClass().getSuperclass().getDeclaredFields();
            // Looks for the field named client among the fields declared on the superclass of the
            // borrowed connection's class.
            for (int i = 0; i < fs.length; i++) {
                Field f = fs[i];
                f.setAccessible(true);

                if (f.getName().equals("client")) {
                    try {
                        Client client = (Client) f.get(jed);

                        // host and port are read from the class two levels above the client's
                        // runtime class. If neither is found, the metric name becomes null-null.
                        Field[] fs2 = client.getClass().getSuperclass().getSuperclass().getDeclaredFields();
                        String host = null;
                        String port = null;
                        for (int j = 0; j < fs2.length; j++) {
                            Field f2 = fs2[j];
                            f2.setAccessible(true);
                            if (f2.getName().equals("host")) {
                                host = f2.get(client) + "";
                            } else if (f2.getName().equals("port")) {
                                port = f2.get(client) + "";
                            }
                        }
                        // A node on host redis1 and port 7000 is registered as redis1-7000, with
                        // the configured maxTotal as its max gauge.
                        PoolMetric.setPool(x, host + "-" + port, config.getMaxTotal());
                    } catch (Exception e) {
                        // A reflection failure is logged and skips only this node's metric. The
                        // connection is still closed below.
                        logger.warn("ClusterBuilder.attachMetric exception", e);
                    }
                }
            }
            // 归还借出的连接
            jed.close();
        });


    }

    /**
     * The set drops repeated host-port pairs.
     */
    private Set<HostAndPort> parseServer(RedisInfo redisInfo) {
        final Set<HostAndPort> hosts = new HashSet<>();
        redisInfo.getHostAndPorts().forEach((host) -> {
            HostAndPort hp = new HostAndPort(host.getHost(), host.getPort());
            hosts.add(hp);
        });
        return hosts;
    }
}
