/*
 * A distributed mutex built on a Curator InterProcessSemaphoreV2 with a single permit. Acquiring
 * takes that one lease and then writes a descriptor (host address, constructing thread, optional
 * caller value) into the lease node, so the holder can be read from ZooKeeper. A NoNodeException
 * during acquisition is retried after 100 ms sleeps, up to the configured count; other failures
 * become KDException. The held lease is the object's only lock state, and release closes it and
 * drops watchers left by the semaphore.
 */
package kd.bos.dlock.curator;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于单许可信号量的分布式锁
 */
public class InterProcessMutexPerformance implements InterProcessLock {

    private static final Logger logger = LoggerFactory.getLogger(InterProcessMutexPerformance.class);

    private static final String LEASE_PARENT = "leases";

    protected final InterProcessSemaphoreV2 semaphore;
    protected final CuratorFramework client;
    private final WatcherRemoveCuratorFramework watcherRemoveClient;
    /**
     * Null while the lock is not held; volatile so isAcquiredInThisProcess sees the latest
     * assignment from another thread.
     */
    private volatile Lease lease;
    private final String leasesPath;
    private byte[] valueBytes;

    public InterProcessMutexPerformance(CuratorFramework client, String path) {
        this(client, path, null);
    }

    public InterProcessMutexPerformance(CuratorFramework client, String path, String value) {
        this.client = client;
        this.watcherRemoveClient = client.newWatcherRemoveCuratorFramework();
        // Built on the watcher-removing client so release can clear the watchers this semaphore
        // registered.
        this.semaphore = new InterProcessSemaphoreV2(this.watcherRemoveClient, path, 1);

        // Captured once at construction, so it names the constructing thread even if another
        // thread acquires; a null value yields a trailing '#'.
        value = DLockUtil.getHostAddress() + '#' + Thread.currentThread() + '#' + (value == null ? "" : value);
        try {
            this.valueBytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // The semaphore keeps its lease nodes under this "leases" child, so appending a lease's
        // node name gives its full path.
        leasesPath = ZKPaths.makePath(path, LEASE_PARENT);
    }

    private void setLockDesc() throws Exception {
        // Overwrites the lease node's data with the descriptor; requires that lease was already
        // assigned.
        client.setData().forPath(leasesPath + '/' + lease.getNodeName(), valueBytes);
    }

    @Override
    public void acquire() throws KDException {
        try {
            this.lease = semaphore.acquire();
        } catch (Exception e) {
            AtomicInteger retryTimes = new AtomicInteger(0);
            // The helper either returns a lease or throws, so after this block lease is non-null.
            this.lease = retryNoNodeExceptionAndGetLease(retryTimes, e, false, -1, null);
        }
        try {
            setLockDesc();
        } catch (Exception e) {
            try {
                // Closing the lease frees the permit, so a failed descriptor write does not leave
                // the lock held.
                lease.close();
            } catch (IOException e1) {
                DisCardUtil.discard();
            }
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }
    }

    @Override
    public boolean acquire(long time, TimeUnit unit) throws KDException {
        Lease acquiredLease = null;
        try {
            acquiredLease = semaphore.acquire(time, unit);
        } catch (Exception e) {
            AtomicInteger retryTimes = new AtomicInteger(0);
            acquiredLease = retryNoNodeExceptionAndGetLease(retryTimes, e, true, time, unit);
        }
        // A timed acquire yields null on timeout; the lease field is left untouched and false is
        // returned.
        if (acquiredLease == null) {
            return false;
        }
        this.lease = acquiredLease;
        try {
            setLockDesc();
            return true;
        } catch (Exception e) {
            try {
                lease.close();
            } catch (IOException e1) {
                DisCardUtil.discard();
            }
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }
    }

    // 遇到NoNodeException时按配置的次数重试获取
    private Lease retryNoNodeExceptionAndGetLease(AtomicInteger retryTimes, Exception e, boolean withTime, long time, TimeUnit unit) {
        // Only NoNodeException is retried; anything else is wrapped at once.
        if (!(e instanceof KeeperException.NoNodeException)) {
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }

        // The shared counter is checked before incrementing: with a configured count of 3, calls
        // see 0, 1 and 2 and retry, and the fourth failure throws, giving up to three retries
        // after the first attempt. A timed retry waits the full time again.
        if (retryTimes.getAndIncrement() < DLockConfig.getAcquireRetryTimes()) {
            try {
                logger.info(String.format("retry acquire lock %s times for path %s", retryTimes.get(), this.leasesPath));
                sleepMilliSeconds(100);
                return withTime ? this.semaphore.acquire(time, unit) : this.semaphore.acquire();
            } catch (Exception e1) {
                // Recursion passes the same counter, and the new exception is classified again.
                return retryNoNodeExceptionAndGetLease(retryTimes, e1, withTime, time, unit);
            }
        }
        logger.info(String.format("retry acquire lock %s times failed for path %s", retryTimes.get(), this.leasesPath));
        // Thrown with the last failure seen.
        throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
    }

    private void sleepMilliSeconds(int milliSeconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(milliSeconds);
        } catch (InterruptedException interruptedException) {
            throw new KDException(BosErrorCode.dlock, interruptedException.getMessage(), interruptedException);
        }
    }

    @Override
    public void release() throws KDException {
        try {
            Lease lease = this.lease;
            // A missing lease raises IllegalStateException, which the catch below wraps into
            // KDException.
            Preconditions.checkState(lease != null, "Not acquired");

            // Cleared before closing, so the object reports not held even if close fails.
            this.lease = null;
            lease.close();
            watcherRemoveClient.removeWatchers();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        }
    }

    public boolean isAcquiredInThisProcess() {
        return (lease != null);
    }
}
