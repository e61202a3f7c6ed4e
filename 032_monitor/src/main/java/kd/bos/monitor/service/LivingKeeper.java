/*
 * Keeps a Redis heartbeat for one monitor node. A cluster hash maps host to instance key, and each
 * instance key expires unless run keeps refreshing it. The constructor first removes hash entries
 * whose instance key no longer exists.
 */
package kd.bos.monitor.service;

import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

import org.apache.log4j.Logger;

public class LivingKeeper implements Runnable {

    private String instanceKey;
    private String host;
    private int intervalSecond;
    private static Logger logger = Logger.getLogger(LivingKeeper.class);

    /**
     * The pruning runs on the caller's thread, and only once, when the keeper is built.
     */
    public LivingKeeper(String instanceId, String ip, String port, int intervalSecond) {
        this.instanceKey = LivingKeeperUtils.PRE + instanceId;
        this.host = ip + ":" + port;
        this.intervalSecond = intervalSecond;
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            Map<String, String> instances = jedis.hgetAll(LivingKeeperUtils.clusterKey);
            for (Map.Entry<String, String> entry : instances.entrySet()) {
                String instanceid = entry.getValue();
                if (!jedis.exists(instanceid)) {
                    jedis.hdel(LivingKeeperUtils.clusterKey, entry.getKey());
                }
            }
        }  catch (Exception | Error e){
            OperationContextCreator.getOrCreateForBos();
            logger.error("LivingKeeper keep remove not exists error!", e);
        }
    }

    @Override
    public void run() {
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            jedis.hset(LivingKeeperUtils.clusterKey, host, instanceKey);
            // The TTL outlasts several heartbeats. With intervalSecond 3 and the default period of
            // 20, it is 3*20+1 = 61 seconds.
            jedis.setex(instanceKey, intervalSecond * Integer.getInteger("bos.livingkeeper.period", 20) + 1, host);
        } catch (Exception e) {
            OperationContextCreator.getOrCreateForBos();
            logger.error("LivingKeeper keep node alive error!", e);
        }
    }
}
