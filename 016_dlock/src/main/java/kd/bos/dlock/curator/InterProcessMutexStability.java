/*
 * Extends the single-permit mutex with an "acquired" marker holding this instance's id, kept
 * either as a ZooKeeper node at path/acquired or as an expiring Redis key of that name, chosen
 * from config at construction. After the parent grants the permit, an existing marker is
 * inspected: a dead owner's marker is deleted and replaced, while a live owner's marker fails the
 * call, except that Redis mode first waits until the deadline for the key to disappear. Any
 * failure while placing the marker clears the acquired flag and releases the permit. The flag
 * blocks a second acquire until release, which deletes the marker and then releases the permit.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kd.bos.bundle.Resources;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 稳定性强的 分布式锁
 * (相比 InterProcessMutexPerformance，已经获取到分布式锁不允许再次获取)。
 */
public class InterProcessMutexStability extends InterProcessMutexPerformance {

    /**
     * 已经获取锁的标志
     */
    public static final String LOCK_ACQUIRED = "acquired";

    /**
     * 本项目项目名
     */
    public static final String DLOCK_PROJECT_NAME = "bos-dlock";
    /**
     * redis服务地址
     */
    public final static String REDIS_URL = ConfigurationUtil.getString("redis.serversForSession");

    /**
     * Read once per JVM; markers are compared against this id to tell this instance from others.
     */
    private static final String ACQUIRED_INSTANCE = Instance.getInstanceId();
    private static final byte[] ACQUIRED_INSTANCE_BYTES = ACQUIRED_INSTANCE.getBytes(StandardCharsets.UTF_8);

    private static final Logger log = LoggerFactory.getLogger(InterProcessMutexStability.class);
    private final String path;

    /**
     * The same string serves as the ZooKeeper path and the Redis key.
     */
    private final String pathAcquired;
    /**
     * 是否曾经已经获取过锁
     */
    private boolean acquired = false;

    /**
     * 是否使用redis作为acquired的链路
     */
    private final boolean useRedisAcquired;

    public InterProcessMutexStability(CuratorFramework client, String path) {
        this(client, path, null);
    }

    public InterProcessMutexStability(CuratorFramework client, String path, String value) {
        super(client, path, value);

        this.path = path;
        this.pathAcquired = path + '/' + LOCK_ACQUIRED;
        this.useRedisAcquired = DLockConfig.useRedisAcquired();
    }

    @Override
    public void acquire() throws KDException {
        // The deadline is fixed before waiting for the permit, so that wait counts against the
        // Redis marker wait: with a 5000 ms timeout and 2000 ms spent in super.acquire, at most
        // 3000 ms remain.
        long endTime = System.currentTimeMillis() + DLockConfig.getAcquiredTimeoutMillis();
        beforeAcquired();

        super.acquire();

        if (this.useRedisAcquired) {
            makeRedisAcquired(endTime);
        } else {
            makeAcquired();
        }
    }

    @Override
    public boolean acquire(long time, TimeUnit unit) throws KDException {
        // Same deadline rule for the timed form, with the caller's time converted to milliseconds.
        long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(time, unit);
        beforeAcquired();

        final boolean locked = super.acquire(time, unit);
        // No marker is written when the permit was not obtained, and the acquired flag stays
        // false.
        if (locked) {
            if (this.useRedisAcquired) {
                makeRedisAcquired(endTime);
            } else {
                makeAcquired();
            }
        }
        return locked;

    }

    private void beforeAcquired() {
        // The flag is true from the marker step until release or a failed marker step.
        if (acquired) {
            // 曾经获取到了锁，如若再次获取就抛异常
            throw new IllegalStateException("Has acquired");
        }
    }

    private void makeAcquired() throws KDException {
        try {
            // The flag is set first and cleared again in the catch block when the marker is not
            // taken.
            acquired = true;
            // checkExistsPath returns normally only after deleting a dead owner's marker;
            // otherwise it throws.
            if (this.client.checkExists().forPath(this.pathAcquired) != null) {
                checkExistsPath();
            }
            // Curator creates a persistent node by default, so the marker outlives the session
            // until release deletes it; if another process created it after the check, create
            // throws and the catch releases the permit.
            this.client.create().forPath(this.pathAcquired, ACQUIRED_INSTANCE_BYTES);
        } catch (Exception e) {
            try {
                acquired = false;
                // checkExistsPath may already have released the permit, so this second release can
                // fail on the missing lease; that error is discarded.
                super.release();
            } catch (Exception e1) {
                DisCardUtil.discard();
            }
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }
    }

    private void makeRedisAcquired(long endTime) {
        acquired = true;
        try {
            try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
                String instanceData = jedisClient.get(this.pathAcquired);
                if (instanceData != null) {
                    // Returns normally only when the key vanished within the deadline or its owner
                    // is no longer alive.
                    checkExistsRedisKey(jedisClient, instanceData, endTime);
                }
                // 写入本实例标识并设置过期时间
                jedisClient.setex(this.pathAcquired, DLockConfig.getExpireTimeout(), ACQUIRED_INSTANCE);
            }
        } catch (Exception e) {
            try {
                acquired = false;
                super.release();
            } catch (Exception e1) {
                DisCardUtil.discard();
            }
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }
    }

    private void checkExistsRedisKey(JedisClient jedisClient, String instanceData, long endTime) throws Exception {
        // One flag decides whether the finally block releases the permit, the other whether the
        // call fails.
        boolean neednotReleaseEphemeral = false;
        boolean noException = false;
        try {
            // Our own id means another lock object in this instance set the key; sleep once for
            // the whole remaining time, e.g. 3000 ms, then check the key a single time.
            if (ACQUIRED_INSTANCE.equals(instanceData)) {
                long wait = endTime - System.currentTimeMillis();
                // Once the deadline has passed there is no wait and the call fails below.
                if (wait >= 0) {
                    // 等待至截止时间，等待redis释放
                    millisecondSleep(wait);
                    // 等待后检查key是否已被释放
                    if (!jedisClient.exists(this.pathAcquired)) {
                        // 超过等待时间后，如若释放了，则可以再次申请并且不需要释放临时节点
                        neednotReleaseEphemeral = true;
                        noException = true;
                    }
                }
            } else if (!DLockUtil.isInstanceAlive(instanceData)) {
                // 持有实例已失效，super.acquire();已经成功了，且不需要释放临时节点
                neednotReleaseEphemeral = true;
                noException = true;
                // 并且把已失效实例的数据删除掉, 认为是需要删除的脏数据
                jedisClient.del(pathAcquired);
            } else {
                // 至此是instanceData存在，非本实例，且该实例存活
                long wait = endTime - System.currentTimeMillis();
                if (wait >= 0) {
                    // 等待至截止时间，等待redis释放
                    millisecondSleep(wait);
                    // 等待后检查key是否已被释放
                    if (!jedisClient.exists(this.pathAcquired)) {
                        neednotReleaseEphemeral = true;
                        noException = true;
                    }
                }
            }

            if (!noException) {
                // Reached when the key still exists after the wait or the deadline was already
                // past.
                throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_3", instanceData, path, ACQUIRED_INSTANCE));
            }
        } finally {
            // On failure the permit is released here; the caller's catch then tries again and
            // discards that error.
            if (!neednotReleaseEphemeral) {
                // 获取到了数据，但是由于数据不是自己的，故确保临时节点被释放
                super.release();
            }
        }
    }

    private void millisecondSleep(long wait) throws InterruptedException {
        // An interruption propagates as Exception and ends up as KDException in makeRedisAcquired.
        Thread.sleep(wait);
    }

    private void checkExistsPath() throws Exception {
        boolean neednotReleaseEphemeral = false;
        try {
            // 路径存在，分为两种情况，我，其他实例
            byte[] data = client.getData().forPath(this.pathAcquired);
            // In ZooKeeper mode a marker from this same instance fails immediately, with no
            // waiting as Redis mode has.
            if (Arrays.equals(data, ACQUIRED_INSTANCE_BYTES)) {
                throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_0") + ACQUIRED_INSTANCE
                        + Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_1") + path
                        + Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_2"));
            }
            // 其他实例的，如果活着就抛异常,需要等待业务完成
            String ownerInstanceId = new String(data, StandardCharsets.UTF_8);
            if (DLockUtil.isInstanceAlive(ownerInstanceId)) {
                throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_3", ownerInstanceId, path, ACQUIRED_INSTANCE));
            }
            // Set before the delete, so a failing delete skips the release here and makeAcquired's
            // catch releases instead.
            neednotReleaseEphemeral = true;
            // 持有实例已失效，super.acquire();已经成功了，且不需要释放临时节点
            client.delete().forPath(this.pathAcquired);
        } finally {
            if (!neednotReleaseEphemeral) {
                // 获取到了数据，但是由于数据不是自己的，故确保临时节点被释放
                super.release();
            }
        }
    }

    @Override
    public void release() throws KDException {
        // Unlike the parent, this IllegalStateException is thrown unwrapped.
        if (!acquired) {
            throw new IllegalStateException("Not acquired");
        }
        if (this.useRedisAcquired) {
            try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL);) {
                jedisClient.del(this.pathAcquired);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
            } finally {
                // The flag is cleared and the permit released even when deleting the key fails;
                // that failure is still thrown afterward.
                acquired = false;
                super.release();
            }
        } else {
            try {
                // guaranteed() makes Curator keep retrying the delete in the background if it
                // fails because of connection problems.
                this.client.delete().guaranteed().forPath(this.pathAcquired);
            } catch (KeeperException.NoNodeException e) {
                // 节点已不存在时仅记录日志
                log.warn("release exception:{}", e.getMessage());
            } catch (Exception e) {
                throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
            } finally {
                acquired = false;
                super.release();
            }
        }
    }
}
