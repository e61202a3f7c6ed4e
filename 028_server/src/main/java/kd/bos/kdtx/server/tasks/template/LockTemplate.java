/*
 * Runs a subclass's execute() once per account of the current environment, guarded by a Redis lock
 * so that only the holder of lockKey runs the task at a time. run() takes the lock with SET NX EX
 * under a fresh hostname-plus-UUID id, builds a request context for each account, checks that
 * t_cbs_dtx_transaction can be queried, and then calls execute(). The lock is released in a
 * finally block with a compare-and-delete Lua script, so a holder can only remove a key that still
 * holds its own id. Subclasses must call setLockKey, and may call setThreadName, before run()
 * starts.
 */
package kd.bos.kdtx.server.tasks.template;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public abstract class LockTemplate implements Runnable{

    /**
     * Holds the context built for the account now being processed; it is reset to null after each
     * account.
     */
    private RequestContext context = null;

    private String threadName;

    private String lockKey;

    private String lockId;

    private static final String NXXX = "NX";
    private static final String EXPX = "EX";
    private static final String SET_SUCCESS = "OK";

    private static final String REDIS_REGION = "kdtx";

    protected void setLockKey(String key){
        this.lockKey = key;
    }

    protected void setThreadName(String name){
        this.threadName = name;
    }

    /**
     * Called once per account, after that account's context is set and the transaction table has
     * answered a probe query.
     */
    protected abstract void execute();

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        // Without a key there is nothing to lock on, so the task quits before it touches Redis.
        if (StringUtils.isEmpty(lockKey)) {
            ExceptionLogger.error(LockTemplate.class, "lockKey is null. task " );
            return ;
        }
        boolean ret = lock();
        try {
            // A false result means another process holds the key or Redis failed, and this run is
            // skipped; the finally block still runs but does nothing, because ret is false.
            if (!ret) {
                return;
            }
            List<Account> accounts;
            try {
                accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            } catch (Exception e) {
                // If the account list cannot be loaded, the run ends quietly, and the lock is
                // still released by the outer finally.
                return ;
            }
            // An exception thrown by execute() leaves this forEach, so the remaining accounts are
            // skipped; the outer catch logs it.
            accounts.forEach((account)->{
                ThreadLifeCycleManager.start();
                try {
                    context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    context.setTraceId(
                            TraceIdUtil.getCurrentTraceIdString()
                    );

                    // The query works as a probe: if the table is missing for this account, the
                    // catch logs it and the lambda returns, skipping only this account.
                    String selectSql = "SELECT TOP 1 fid FROM t_cbs_dtx_transaction";
                    try (DataSet ds = DB.queryDataSet(LockTemplate.class.getSimpleName(), DBRoute.base, selectSql, null)) {
                        ExceptionLogger.info(LockTemplate.class, "t_cbs_dtx_transaction exist.");
                    } catch (Exception e) {
                        ExceptionLogger.info(LockTemplate.class, "check table t_cbs_dtx_transaction error", e);
                        return ;
                    }

                    ExceptionLogger.warn(LockTemplate.class, "start execute account: " + account.getAccountId());

                    this.execute();
                } finally {
                    context = null;
                    ThreadLifeCycleManager.end();
                }
            });
        } catch (Exception ex) {
            ExceptionLogger.error(LockTemplate.class, "task lock error.", ex);
            return ;
        } finally {
            // Unlocking only when this run took the lock keeps it from deleting a key taken by
            // another process.
            if (ret) {
                unLock();
            }
        }
    }

    /**
     * Returns true only when Redis answers "OK" to SET with NX and EX, meaning the key was absent
     * and now holds this run's id with the configured expiry in seconds.
     */
    private boolean lock() {
        // A new id on every attempt lets unLock tell this run's key apart from one set later by
        // someone else after expiry.
        this.generateLockId();
        JedisClient jedis = getJedisClient();
        try {
            String ret = jedis.set(lockKey, lockId, NXXX, EXPX, TransCoordinatorConfig.getTaskLockTimeout());
            if (!SET_SUCCESS.equals(ret)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "setnx error. ", e);
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    private void unLock() {
        // The get and the delete run as one script, so a key that expired and was taken by another
        // owner between the two steps cannot be deleted by this run.
        String lua = "if redis.call('get',KEYS[1]) == ARGV[1] then return redis.call('del',KEYS[1]) else return 0 end";
        JedisClient jedis = getJedisClient();
        long ret = 0;
        try {
            // The script returns 1 when it deleted the key and 0 when the key was gone or held
            // another id; if eval throws, ret stays 0.
            ret = (long)jedis.eval(lua, 1, lockKey,lockId);
        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "redis execute eval: unLock error. ", e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
        if (ret == 0) {
            ExceptionLogger.warn(LockTemplate.class, "unlock failed.");
        }
    }

    private JedisClient getJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    private String getRedisUrl() {
        // The lookup tries the system property for the "kdtx" region first, then the default
        // sessionless key; if neither is set, the result is null.
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }

    /**
     * Builds an id such as "host01-<random UUID>"; if the local host name cannot be resolved, the
     * literal "hostname" is used as the prefix.
     */
    private void generateLockId() {
        String hostName = "hostname";
        try {
            InetAddress ia = InetAddress.getLocalHost();
            hostName = ia.getHostName();
        } catch (UnknownHostException e) {
            ExceptionLogger.error(LockTemplate.class, "InetAddress getLocalHost error.", e);
        }
        String uuid = UUID.randomUUID().toString();
        String lockIdTmp = "";
        lockIdTmp += hostName;
        lockIdTmp += '-';
        lockIdTmp += uuid;
        this.lockId = lockIdTmp;
    }
}
