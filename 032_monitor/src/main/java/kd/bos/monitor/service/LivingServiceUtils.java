/*
 * Reports whether an instance's heartbeat key, written by LivingKeeper, still exists in Redis.
 * Client exceptions propagate.
 */
package kd.bos.monitor.service;

import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

public class LivingServiceUtils {

    public static boolean isInstanceAlive(String instanceId) {
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            return jedis.exists(LivingKeeperUtils.PRE + instanceId);
        }
    }
}
