/*
 * Runs Curator ZooKeeper operations inside Curator's retry loop and logs failures tagged with a
 * backup address. callWithRetry first waits for the client to connect or time out, then calls the
 * operation repeatedly until it completes or the retry loop gives up. checkTimeouts only reports a
 * changed connection string and otherwise does nothing. The expiration percent is fixed at
 * construction and only read back through getSimulatedSessionExpirationPercent.
 */
package com.alibaba.dubbo.remoting.zookeeper.curator;

import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.curator.RetryLoop;
import org.apache.curator.connection.ConnectionHandlingPolicy;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.KeeperException;

/**
 * @Description zk连接策略类
 */
public class ZKConnectionHandlingPolicy implements ConnectionHandlingPolicy {

    /**
     * Always in the range 1 to 100; the no-argument and address constructors both fix it at 100.
     */
    private final int                       expirationPercent;
    private final static Log log = LogFactory.getLog(ZKConnectionHandlingPolicy.class);
    /**
     * Used only as a suffix in warning logs; it stays null with the numeric constructors, so those
     * log lines end in "null".
     */
    private String url;

    /**
     * Defaults to expiration of 100%
     */
    public ZKConnectionHandlingPolicy() {
        this(100);
    }

    /**
     * Useful for compatibility api，
     * To simulate session expiration. The policy will wait that percentage of the node's
     * session ms before treating the node as simulated-expired.
     *
     * @param expirationPercent 0 - 100, higher numbers make expiration closer
     *                          to actual session expiration.
     */
    public ZKConnectionHandlingPolicy(int expirationPercent) {
        // Rejects 0 or 101, for example, with an IllegalArgumentException before any field is set.
        Preconditions.checkArgument(expirationPercent > 0 && expirationPercent <= 100, "expirationPercent must be > 0 and <= 100");
        this.expirationPercent = expirationPercent;
    }

    /**
     * 记录连接地址，用于日志输出
     * @param backupAddress
     */
    public  ZKConnectionHandlingPolicy(String backupAddress){
        this(100);
        this.url=backupAddress;
    }

    @Override
    public <T> T callWithRetry(org.apache.curator.CuratorZookeeperClient client, Callable<T> proc) throws Exception {

        // The first attempt runs only after the client is connected or the connection timeout has
        // passed.
        client.internalBlockUntilConnectedOrTimedOut();

        Object result = null;
        RetryLoop retryLoop = client.newRetryLoop();
        while (retryLoop.shouldContinue()) {
            try {
                result = proc.call();
                retryLoop.markComplete();
            } catch (Exception e) {
                // Restores the thread's interrupt flag when the failure is an interruption, before
                // deciding how to handle it.
                ThreadUtils.checkInterrupted(e);

                // Session expiry bypasses the retry loop entirely and reaches the caller at once.
                if (e instanceof KeeperException.SessionExpiredException) {
                    log.warn("callWithRetry session expired:"+url, e);
                    throw e;
                }

                // Missing-node errors still go to the retry loop, just without a warning.
                if (!(e instanceof KeeperException.NoNodeException)) {
                    log.warn("callWithRetry:"+url, e);
                }

                // Curator's RetryLoop rethrows here when the error is not retryable or the policy
                // allows no more tries; otherwise the while loop makes another attempt.
                retryLoop.takeException(e);
            }
        }

        // Holds the value from the call that marked the loop complete.
        return (T) result;
    }

    @Override
    public CheckTimeoutsResult checkTimeouts(Callable<String> hasNewConnectionString, long connectionStartMs, int sessionTimeoutMs, int connectionTimeoutMs) throws Exception {

        // The start time and both timeouts are ignored, so this never reports a connection or
        // session timeout.
        if (hasNewConnectionString.call() != null) {
            return CheckTimeoutsResult.NEW_CONNECTION_STRING;
        }

        return CheckTimeoutsResult.NOP;
    }

    /*
     * 模拟会话到期时间百分比
     */
    @Override
    public int getSimulatedSessionExpirationPercent() {
        return expirationPercent;
    }

}
