/*
 * Implements a distributed lock as a Redis hash. Before polling, the waiter count is incremented;
 * a desc field set only if absent claims the lock, and a Lua script then sets the expiry,
 * description, creation time and owner thread id and decrements the waiter count. Reentrancy
 * within the process is delegated to an optional ReentrantDLock, which must be set before tryLock;
 * only the call that finds it releasable touches Redis. A successful acquire registers the locker
 * with RedisLockKeeper and unlock removes it. Static helpers read lock hashes into DLockInfo and
 * force-unlock or clear keys under a prefix.
 */
package kd.bos.dlock.redis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockUtil;
import kd.bos.redis.JedisClient;
import kd.bos.util.DisCardUtil;

public class RedisLocker extends AbstractDLock implements DLock, Comparable<RedisLocker> {
    /**
     * 300000 ms is five minutes, used by the constructor that takes no expireTime.
     */
    static final long defaultExpireTime = 300000;

    private static final String FIELD_DESC = "desc";
    private static final String FIELD_OWNER = "owner";
    private static final String FIELD_WAITING_LOCKS = "waitingLocks";
    private static final String FIELD_CREATE_TIME = "createTime";

    /**
     * Runs only after hsetnx has claimed desc. ARGV holds expireTime, lockDesc, createTime and
     * owner thread id, in that order, and the final hincrBy undoes the waiter increment that
     * tryLock made before polling.
     */
    private static final String LOCK_SET_SCRIPT = "redis.call('pexpire', KEYS[1], ARGV[1]); " + "redis.call('hset', KEYS[1], 'desc', ARGV[2]); " + "redis.call('hset', KEYS[1], 'createTime', ARGV[3]); "
        + "redis.call('hset', KEYS[1], 'owner', ARGV[4]); " + "redis.call('hincrBy', KEYS[1], 'waitingLocks', -1);";

    /**
     * With no counted waiters, or no waitingLocks field, the whole key is deleted. Otherwise only
     * desc is removed, so a waiter's hsetnx can succeed while the counter survives.
     */
    private static final String UNLOCK_SCRIPT = "local waitingLocks=tonumber(redis.call('hget', KEYS[1] ,'waitingLocks')); " + "if waitingLocks==nil or waitingLocks<= 0 then redis.call('del', KEYS[1]) else "
        + "redis.call('hdel', KEYS[1], 'desc') end";
    /**
     * The constructor raises smaller values to this floor, so an expireTime of 10000 becomes
     * 30000.
     */
    private static final long MIN_EXPIRE_TIME = 30000;
    /**
     * Caps the poll interval: tryLock(5000) sleeps 1000 ms between attempts, while tryLock(1)
     * sleeps 1 ms.
     */
    private static final long MAX_RETRY_INTERVAL = 1000;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. The same pattern parses
     * createTime back in getLockInfo.
     */
    private static final ThreadLocal<SimpleDateFormat> TH_SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private static String now() {
        return TH_SDF.get().format(new Date());
    }

    private long expireTime; // 过期时长（毫秒）
    private Supplier<JedisClient> jedisCreator;
    private Supplier<JedisClient> keeperAloneJedis;
    private String lockKey; // 锁key
    private String lockDesc;
    private boolean unlocked = true; // 标志锁是否已释放了（未获取时也为真）
    /**
     * Counts nested holds by this object; unlock marks the lock released only when it drops to
     * zero.
     */
    private int holdCount; // 本对象持有锁的次数
    private RedisLockManager.ReentrantDLock rd;
    private final String rootPath;

    public RedisLocker(Supplier<JedisClient> jedisCreator, Supplier<JedisClient> keeperAloneJedis, String lockKey, String lockDesc, String keyPrefix) {
        this(jedisCreator, keeperAloneJedis, lockKey, lockDesc, keyPrefix, defaultExpireTime);
    }

    public RedisLocker(Supplier<JedisClient> jedisCreator, Supplier<JedisClient> keeperAloneJedis, String lockKey, String lockDesc, String keyPrefix, long expireTime) {
        if (expireTime < MIN_EXPIRE_TIME) {
            expireTime = MIN_EXPIRE_TIME;// 至少需要30秒过期时间
        }
        Objects.requireNonNull(lockKey, "Lock key can not be null.");
        this.jedisCreator = jedisCreator;
        this.keeperAloneJedis = keeperAloneJedis;
        this.rootPath = keyPrefix;
        this.lockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
        // Combines host address, Thread.toString() and the caller's text; a null lockDesc
        // contributes an empty string.
        this.lockDesc = DLockUtil.getHostAddress() + '#' + Thread.currentThread() + '#' + (lockDesc == null ? "" : lockDesc);
        this.expireTime = expireTime;
    }

    @Override
    public String[] getLockAccountIds() {
        // Scans with KEYS rootPath*, strips rootPath and keeps the segment before the first '/'.
        // For example, "acct1/order" under the prefix yields "acct1". Keys without a '/' are
        // skipped, and the TreeSet sorts and deduplicates the result.
        try (JedisClient jedis = jedisCreator.get()) {
            // 取到rootPath下的所有key
            Set<String> accountIds = jedis.keys(rootPath + "*");
            if (accountIds.isEmpty()) {
                return empty_strings;
            }
            Set<String> ret = new TreeSet<>();
            for (String key : accountIds) {
                // 过滤掉rootPath和lockKey
                key = key.substring(this.rootPath.length());
                int i = key.indexOf('/');
                if (i != -1) {
                    ret.add(key.substring(0, i));
                }
            }
            if (ret.isEmpty()) {
                return empty_strings;
            }
            return ret.toArray(new String[ret.size()]);
        }
    }

    public void setReentrantDLock(RedisLockManager.ReentrantDLock rd) {
        this.rd = rd;
    }

    /**
     * 延期锁过期时间，用于实现看护线程
     * 
     * @return 是否成功
     */
    boolean touchExpire() {
        try (JedisClient jedis = this.keeperAloneJedis.get()) {
            // pexpire returns 1 only if the key still exists, so false means the lock hash is
            // gone.
            return 1 == jedis.pexpire(this.lockKey, this.expireTime);
        }
    }

    /**
     * 获取剩余过期时间，用于实现看护线程
     * 
     * @return 剩余过期时间（毫秒）
     */
    long pttl() {
        try (JedisClient jedis = jedisCreator.get()) {
            return jedis.pttl(this.lockKey);
        }
    }

    long getExpireTime() {
        return this.expireTime;
    }

    @Override
    public void lock() {
        // Long.MAX_VALUE makes the poll loop effectively unbounded, with 1000 ms sleeps.
        tryLock(Long.MAX_VALUE);
    }

    @Override
    public boolean tryLock() {
        // 只尝试一次，超时1毫秒
        return tryLock(1);
    }

    @Override
    public boolean tryLock(long msTimeout) {
        if (rd != null) {
            // rd is replaced by what current returns for this key. If it cannot be released,
            // another hold exists in this process, so the call counts a reference and returns
            // without contacting Redis.
            rd = rd.current(this.lockKey);
            if (!rd.canRelease()) {
                rd.incRef(); /* 可重入的情况 */
                this.holdCount++;
                this.unlocked = false;
                return true;
            }
            rd.incRef();
        }

        acquire:
        try (JedisClient jedis = jedisCreator.get()) {

            // The waiter is counted before polling so that the holder's unlock only removes desc
            // instead of deleting the hash under waiters.
            jedis.hincrBy(lockKey, FIELD_WAITING_LOCKS, 1);
            long sleep = Math.min(msTimeout, MAX_RETRY_INTERVAL);
            long ts = System.currentTimeMillis();
            // do-while guarantees at least one hsetnx attempt even for tiny timeouts. The
            // elapsed-time check runs after each sleep.
            do {
                // hsetnx on desc is the atomic claim; the placeholder "Z" is overwritten by
                // LOCK_SET_SCRIPT.
                if (jedis.hsetnx(lockKey, FIELD_DESC, "Z") == 1L) {
                    this.unlocked = false;
                    this.holdCount = 1;
                    // 成功获取锁，设置超时和owner，减少 waitingLocks
                    jedis.eval(LOCK_SET_SCRIPT, 1, new String[] {this.lockKey, "" + this.expireTime, this.lockDesc, now(), String.valueOf(Thread.currentThread().getId())});
                    // The labelled break closes the connection and falls through to keeper
                    // registration; only this success path reaches it.
                    break acquire;
                } else {
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep); // 至少睡眠1ms
                        } catch (InterruptedException e) {
                            // On interrupt, the waiter count and reentrant reference are undone
                            // before the interrupt flag is restored and the exception rethrown
                            // unchecked.
                            jedis.hincrBy(lockKey, FIELD_WAITING_LOCKS, -1);
                            if (rd != null) {
                                rd.decRef();
                                rd.release(this.lockKey);
                            }
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            while (System.currentTimeMillis() - ts < msTimeout);
            // 超时还未获取到锁，减少排队的逻辑计数
            jedis.hincrBy(lockKey, FIELD_WAITING_LOCKS, -1);
            // Timeout path: the reentrant reference taken above is withdrawn so a failed attempt
            // leaves no in-process hold.
            if (rd != null) {
                // 未获取到锁，撤回本次计数
                rd.decRef();
                rd.release(this.lockKey);
            }
            return false;
        }

        // 加入到看护线程
        RedisLockKeeper.keep(this);
        return true;
    }

    @Override
    public void unlock() {
        // Calling unlock on a locker that was never acquired, or already released, just resets the
        // counters below.
        if (!unlocked) {
            if (rd != null) {
                rd.decRef(); /* 可重入情况*/
                if (!rd.canRelease()) {
                    // A nested release only decrements holdCount; Redis is untouched until the
                    // reentrant tracker allows release.
                    this.unlocked = --this.holdCount <= 0;
                    return;
                }
                rd.release(this.lockKey);
            }

            try (JedisClient jedis = jedisCreator.get()) {
                // 释放锁，没有等待者时删除key
                jedis.eval(UNLOCK_SCRIPT, 1, new String[] {this.lockKey});
            }
            // 将锁从看护线程移除
            RedisLockKeeper.unkeep(this);
        }

        this.holdCount = 0;
        this.unlocked = true;
    }

    @Override
    public void close() {
        unlock();
    }

    @Override
    public DLock fastMode() {
        return this;
    }

    @Override
    public DLock stableMode() {
        return this;
    }

    @Override
    public int compareTo(RedisLocker o) {
        // Orders lockers by full key string, prefix included.
        return this.lockKey.compareTo(o.lockKey);
    }

    /**
     * An empty hgetAll result means the key is absent, so null is returned. Missing fields default
     * to 0, and an unparsable createTime also leaves 0. pttl is read by a separate call after the
     * hash.
     */
    static DLockInfo getLockInfo(JedisClient jedis, String lockKey, String keyPrefix) {
        String fullLockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
        Map<String, String> map = jedis.hgetAll(fullLockKey);
        if (!map.isEmpty()) {
            String createTime = map.get(FIELD_CREATE_TIME), desc = map.get(FIELD_DESC), owner = map.get(FIELD_OWNER), waitingLocks = map.get(FIELD_WAITING_LOCKS);
            long n_owner = owner == null ? 0L : Long.parseLong(owner), n_createTime = 0L;
            try {
                n_createTime = createTime == null ? 0L : TH_SDF.get().parse(createTime).getTime();
            } catch (ParseException e) {
                DisCardUtil.discard();
            }
            int n_waitingLocks = waitingLocks == null ? 0 : Integer.parseInt(waitingLocks);
            long pttl = jedis.pttl(fullLockKey);
            return new DLockInfo(lockKey, fullLockKey, desc, n_owner, n_createTime, pttl, n_waitingLocks);
        } else {
            return null;
        }
    }

    /**
     * Keys that vanish between the KEYS scan and hgetAll produce null from getLockInfo and are
     * left out of the map.
     */
    static Map<String, DLockInfo> getAllLockInfo(JedisClient jedis, String keyPrefix) {
        String prefix = DLockUtil.getPathPrefix(keyPrefix);
        final int len = prefix.length();
        Map<String, DLockInfo> map = new HashMap<>();
        for (String fullLockKey : jedis.keys(prefix + "*")) {
            String lockKey = fullLockKey.substring(len);
            DLockInfo lock = getLockInfo(jedis, lockKey, keyPrefix);
            if (lock != null) {
                map.put(lockKey, lock);
            }
        }
        return map;
    }

    static void forceUnlock(JedisClient jedis, String rootPath, String... keys) {
        for (String key : keys) {
            String fullLockKey = DLockUtil.getFullPath(rootPath, key);
            // Runs the same script as unlock without checking the owner and without removing any
            // keeper registration.
            jedis.eval(UNLOCK_SCRIPT, 1, new String[] {fullLockKey});
        }
    }

    /**
     * 尝试解锁并清理等待队列
     * 
     * @param jedis
     *            jedis连接
     * @param rootPath
     *            根路径
     * @param keys
     *            要解锁和清理等待列表的分布式锁的key值
     */
    static void forceClear(JedisClient jedis, String rootPath, String... keys) {
        for (String key : keys) {
            forceUnlock(jedis, rootPath, key);
            // Repeats until the hash is deleted. The waiting count is cleared first, so the unlock
            // script deletes the hash instead of waiting for waiters that may never come.
            while (true) {
                if (getLockInfo(jedis, key, rootPath) == null) {
                    break;
                } else {
                    // Removing waitingLocks makes the next unlock script take its delete branch.
                    jedis.hdel(DLockUtil.getFullPath(rootPath, key), FIELD_WAITING_LOCKS);
                    forceUnlock(jedis, rootPath, key);
                }
            }
        }
    }
}
