/*
 * Keeps RPC idempotency records in Redis as one hash per key, with every key prefixed by the
 * tenant and account from the request context. save creates the hash only if it is absent and
 * registers it in a set named after the caller's renewal instance. renewal keeps that set and its
 * member hashes alive, and get reads a hash back. After the database transaction commits,
 * executeCompleted stores the result, sets status "1" and removes the key from the set.
 * copySuccessResult reads the stored result, while deleteIdem and executeException drop both the
 * hash and its set entry.
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.utils.DateUtils;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class IdempotentRedisStorageImpl implements IdempotentStorageService {

    /**
     * Region name used to look up a dedicated Redis URL; getRedisUrl falls back to the default
     * when none is configured.
     */
    private static final String REDIS_REGION = "idempontent";
    /**
     * Every hash and renewal-set key is PREFIX + tenantId + ':' + accountId + ':' + id, e.g.
     * tenant t1, account a1, key k gives IDEM:t1:a1:k.
     */
    private static final String PREFIX = "IDEM:";
    /**
     * Format for createdTime as stored in the hash; get parses it back with the same pattern.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.sss";

    /**
     * Fails with a RuntimeException if a hash for this key already exists; that collision
     * exception is caught by the catch below, logged and rethrown wrapped, as are Redis errors.
     */
    @Override
    public void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess) {
        String idempotentKey = rpcIdempotentProcess.getIdempotentKey();
        String createdTime = DateUtils.formatDateToStr(rpcIdempotentProcess.getCreatedTime(), PATTERN);
        Long expireTime = rpcIdempotentProcess.getAliveTime();
        String aliveTime = String.valueOf(expireTime);
        String executeStatus = rpcIdempotentProcess.getExecuteStatus();
        String renewalTime = String.valueOf(rpcIdempotentProcess.getRenewalTime());
        String renewalInstance = rpcIdempotentProcess.getRenewalInstance();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX + tenantId + ":" + accountId + ":" + idempotentKey;
        String renewalInstanceKey = PREFIX + tenantId + ":" + accountId + ":" + renewalInstance;
        try(JedisClient jedisClient = getJedisClient()) {
            // The existence check, write and expiry run in one Lua script, so two concurrent saves
            // of the same key cannot both succeed; the TTL is aliveTime plus 90000 ms, e.g.
            // aliveTime 60000 gives 150000 ms.
            String rpcLua = "if (redis.call('exists', KEYS[1]) == 0) then " +
                    "redis.call('hmset', KEYS[1], 'idempotentKey', ARGV[1], 'createdTime', ARGV[2], 'aliveTime', ARGV[3], 'executeStatus', ARGV[4], 'renewalTime', ARGV[5], 'renewalInstance', ARGV[6]); " +
                    "redis.call('pexpire',KEYS[1] , ARGV[8]); " + // 表达式多给90秒
                    "return 1;" +
                    "else " +
                    "return 0;" +
                    "end;";
            // KEYS[1] is the tenant-scoped hash key; the ARGV values follow the script's field
            // order, and the extended TTL is passed as the eighth argument.
            Object result = jedisClient.eval(rpcLua, 1, redisIdemKey, idempotentKey, createdTime,
                    aliveTime, executeStatus, renewalTime, renewalInstance, idempotentKey, String.valueOf(expireTime + 90000L));
            // The script returns 1 when it created the hash and 0 when the key was already there.
            if("0".equals(result.toString())) {
                throw new RuntimeException("幂等key冲突");
            }
            // Records the full hash key in this renewal instance's set and gives the set a 90 s
            // TTL; renewal extends both, and executeCompleted or deleteKeys remove the member.
            String jvmLua = "redis.call('sadd', KEYS[1], ARGV[1]);"
                    + "redis.call('pexpire',KEYS[1] , 90000);";
            jedisClient.eval(jvmLua, 1, renewalInstanceKey, redisIdemKey);

        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "hmset error. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the hash is missing or when any other exception occurs; errors are logged,
     * not thrown.
     */
    @Override
    public RpcIdempotentProcess get(DBRoute dbRoute, String idempotentKey) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX + tenantId + ":" + accountId + ":" + idempotentKey;
        try(JedisClient jedisClient = getJedisClient()) {
            List<String> hmGetList = jedisClient.hmget(redisIdemKey, "idempotentKey", "createdTime", "aliveTime", "executeStatus", "renewalTime", "renewalInstance");
            if(hmGetList != null) {
                // Absent fields come back as null entries, so removing them turns a missing hash
                // into an empty list and the method returns null below.
                hmGetList.removeIf(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return s == null;
                    }
                });
            }
            if (hmGetList == null || hmGetList.isEmpty()) {
                return null;
            }
            // Index 5 is renewalInstance, following the field order requested from hmget.
            String instanceId = hmGetList.get(5);
            String key = PREFIX + tenantId + ":" + accountId + ":" + instanceId;
            // 续期集合中保存的是完整的redis key
            boolean isUseNewRenewalTime = jedisClient.sismember(key, redisIdemKey);
            // While the key is still in its instance's renewal set, the entry counts as just
            // renewed and the current time is reported; once completed, the stored renewalTime is
            // used.
            Long renewalTime = isUseNewRenewalTime ? System.currentTimeMillis() : Long.parseLong(hmGetList.get(4));
            RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess();
            rpcIdempotentProcess.setIdempotentKey(hmGetList.get(0));
            try {
                // An unparseable createdTime is replaced by the current time and logged rather
                // than failing the read.
                rpcIdempotentProcess.setCreatedTime(DateUtils.formatStrToDate(hmGetList.get(1), PATTERN));
            } catch (ParseException e) {
                rpcIdempotentProcess.setCreatedTime(new Date());
                ExceptionLogger.error(IdempotentRedisStorageImpl.class,
                        "createTime parse exception" + hmGetList.get(1), e);
            }
            rpcIdempotentProcess.setAliveTime(Long.valueOf(hmGetList.get(2)));
            rpcIdempotentProcess.setExecuteStatus(hmGetList.get(3));
            rpcIdempotentProcess.setRenewalTime(renewalTime);
            rpcIdempotentProcess.setRenewalInstance(hmGetList.get(5));
            return rpcIdempotentProcess;

        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "get idempotentKey. ", e);
        }
        return null;
    }

    /**
     * Each call pushes the instance's set TTL to 90 s and each member hash that still exists to
     * aliveTime plus 90000 ms; failures are only logged.
     */
    @Override
    public void renewal(DBRoute dbRoute, String renewalInstance) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String renewalInstanceKey = PREFIX + tenantId + ":" + accountId + ":" + renewalInstance;
        try(JedisClient jedisClient = getJedisClient()) {
            // 获取set集合里面的所有key
            Set<String> rpcKeys = jedisClient.smembers(renewalInstanceKey);
            // 续期90秒
            jedisClient.pexpire(renewalInstanceKey, 90000L);
            // Members are read before the set is re-expired, so every key present at that moment
            // is extended; hashes already deleted are skipped by the script's exists check.
            for (String rpcKey : rpcKeys) {
                // lua表达式实现续期逻辑
                String lua = "if (redis.call('exists', KEYS[1]) == 1) then " +
                        "local expiretime = redis.call('hget', KEYS[1], 'aliveTime');" +
                        "if expiretime ~= nil then" +
                        "    redis.call('pexpire', KEYS[1], tonumber(expiretime) + tonumber(90000));" +
                        "end;" +
                        "end;";
                // One key per script, so the exists check, hget and pexpire on that hash run
                // atomically.
                jedisClient.eval(lua, 1, rpcKey);
            }
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis renewal err " + renewalInstanceKey, e);
        }
    }

    /**
     * Returns "" when the hash does not exist or on error, and null when the hash exists without a
     * result field, that is, before executeCompleted has written one.
     */
    @Override
    public String copySuccessResult(DBRoute dbRoute, String idempotentKey) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX + tenantId + ":" + accountId + ":" + idempotentKey;
        String result = "";
        try(JedisClient jedisClient = getJedisClient()) {
            if(jedisClient.exists(redisIdemKey)) {
                result = jedisClient.hget(redisIdemKey, "result");
            }

        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis get idempotentKey. ", e);
        }
        return result;
    }

    /**
     * Nothing is written immediately; the Redis update runs only after the current database
     * transaction commits, so a rolled-back transaction leaves the record unchanged.
     */
    @Override
    public void executeCompleted(DBRoute dbRoute, String idempotentKey, String result) {
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                String tenantId = RequestContext.get().getTenantId();
                String accountId = RequestContext.get().getAccountId();
                String redisIdemKey = PREFIX + tenantId + ":" + accountId + ":" + idempotentKey;
                try(JedisClient jedisClient = IdempotentRedisStorageImpl.getJedisClient()) {
                    List<String> hmGetList = jedisClient.hmget(redisIdemKey, "renewalInstance", "aliveTime");
                    String renewalInstanceKey = PREFIX + tenantId + ":" + accountId + ":" + hmGetList.get(0);
                    String aliveTime = hmGetList.get(1);
                    // The final TTL is the stored aliveTime alone, dropping the 90 s margin that
                    // save added.
                    String lua = " redis.call('hmset', KEYS[1], 'renewalTime', ARGV[1], 'executeStatus', '1', 'result', ARGV[2]); "
                            + "redis.call('pexpire', KEYS[1], ARGV[3]); "; // 保留时间设置为aliveTime
                    jedisClient.eval(lua, 1, redisIdemKey, String.valueOf(System.currentTimeMillis()), result, aliveTime);
                    // Removing the key from the renewal set stops renewal from extending it and
                    // makes get report the stored renewalTime.
                    jedisClient.srem(renewalInstanceKey, redisIdemKey);
                } catch (Exception e) {
                    ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis executeCompleted error. " + idempotentKey, e);
                }
            }
        });
    }

    /**
     * Drops the record, so a later save of the same key passes the existence check; errors are
     * logged and not rethrown.
     */
    @Override
    public void executeException(DBRoute dbRoute, String idempotentKey) {
        try {
            deleteKeys(idempotentKey);
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis executeException error. " + idempotentKey, e);
        }
    }

    /**
     * No-op for Redis: entries expire through the TTLs set in save, renewal and executeCompleted.
     */
    @Override
    public void cleanHistory(DBRoute dbRoute) {
    }

    /**
     * Same removal as executeException, with its own log message.
     */
    @Override
    public void deleteIdem(DBRoute dbRoute, String idempotentKey) {
        try {
            deleteKeys(idempotentKey);
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis deleteIdem error. " + idempotentKey, e);
        }
    }

    /**
     * The renewal instance is read before del because it is stored only in the hash and is needed
     * to build the set key; exceptions propagate to both callers, which log them.
     */
    private void deleteKeys(String idempotentKey) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX + tenantId + ":" + accountId + ":" + idempotentKey;
        try(JedisClient jedisClient = getJedisClient()) {
            List<String> hmGetList = jedisClient.hmget(redisIdemKey, "renewalInstance", "aliveTime");
            String renewalInstanceKey = PREFIX + tenantId + ":" + accountId + ":" + hmGetList.get(0);
            jedisClient.del(redisIdemKey);
            jedisClient.srem(renewalInstanceKey, redisIdemKey);
        }
    }

    /**
     * Returns a new client per call; every caller here closes it with try-with-resources.
     */
    private static JedisClient getJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    /**
     * Prefers the system property for the region-specific sessionless config key and falls back to
     * the default key (null region) when that property is unset; returns null if neither is set.
     */
    private static String getRedisUrl() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }
}
