/*
 * Registers three gauges for each Redis pool: active, idle and configured maximum connections.
 * This happens at most once per distinct key, in a shared static map guarded by the synchronized
 * setPool.
 */
package kd.bos.redis.pool.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metric.MetricSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.util.Pool;

/**
 * redis 连接池指标
 * 挂载连接池指标
 *  *.numActive.*
 *  *.max.*
 *  *.numIdle.*
 */
public class PoolMetric {

    private static final Logger logger = LoggerFactory.getLogger(PoolMetric.class);

    private static Map<String, Pool> pools = new HashMap<>();

    public synchronized static void setPool(Pool p, String url, int maxTotal){
        // Gauges are registered only when the key is new. A later pool under the same key replaces
        // the map entry, but the gauges keep reading the first pool.
        if(pools.put(url, p) == null) {
            try {
                int i = url.indexOf('/');
                // The metric name is the key up to its first slash, so h1-6379/0 gives h1-6379,
                // and a key with no slash is used whole.
                String name = i == -1 ? url : url.substring(0, i);
                MetricSystem.registerGauge("kd.metrics.redis.pool.numActive." + name, () -> {
                    return p == null ? 0 : p.getNumActive();
                });
                MetricSystem.registerGauge("kd.metrics.redis.pool.numIdle." + name,() -> {
                    return p == null ? 0 : p.getNumIdle();
                });
                MetricSystem.registerGauge("kd.metrics.redis.pool.max." + name, () -> {
                    return maxTotal;
                });
            } catch (Exception e) {
                logger.error("setPool exception", e);
            }
        }
    }

}
