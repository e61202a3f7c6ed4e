/*
 * Debounces notifications: each call to notify saves the latest payload and time, then schedules a
 * task 10 seconds later on one daemon thread shared by every notifier. The task calls doNotify
 * only if no newer notify has happened since, so a burst collapses into one call carrying the last
 * payload. Because the thread is shared, doNotify calls from different notifiers never run at the
 * same time.
 */
package com.alibaba.dubbo.registry.nacos;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Delays registry notifications by 10 seconds; only the latest notification
 * within that window is passed on to doNotify.
 */
public abstract class RegistryNotifier {
    private static final Log logger = LogFactory.getLog(RegistryNotifier.class);

    /**
     * Volatile so the scheduler thread sees the newest notify time without taking the lock.
     */
    private volatile long lastEventTime;

    /**
     * here is holding current listener rawInstances
     */
    private Object rawAddresses;

    private final static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, new NamedThreadFactory("nacos-notify-subscribe-task", true));

    /**
     * Synchronized so payload and time are always set as a pair. Example: calls at 0 s and 3 s
     * schedule tasks for 10 s and 13 s; the first sees a newer time and skips, and only the second
     * calls doNotify.
     */
    public synchronized void notify(Object rawAddresses) {
        this.rawAddresses = rawAddresses;
        long notifyTime = System.currentTimeMillis();
        this.lastEventTime = notifyTime;
        scheduler.schedule(new NotificationTask(this, notifyTime), TimeUnit.SECONDS.toMillis(10), TimeUnit.MILLISECONDS);
    }

    protected abstract void doNotify(Object rawAddresses);

    /**
     * Delayed notification task
     */
    public static class NotificationTask implements Runnable {
        /**
         * listener
         */
        private final RegistryNotifier listener;

        /**
         * generated time
         */
        private final long time;

        public NotificationTask(RegistryNotifier listener, long time) {
            this.listener = listener;
            this.time = time;
        }

        /**
         * Executes the notification asynchronously.
         */
        @Override
        public void run() {
            try {
                // Two notifies in the same millisecond share a time, so both of their tasks pass
                // this check.
                if (this.time == listener.lastEventTime) {
                    listener.doNotify(listener.rawAddresses);

                    // Clears the payload only if no newer notify arrived during doNotify, so a
                    // payload set in the meantime is kept for its own task.
                    synchronized (listener) {
                        if (this.time == listener.lastEventTime) {
                            listener.rawAddresses = null;
                        }
                    }
                }
            } catch (Throwable t) {
                logger.error("Error occurred when notify directory. ", t);
            }
        }
    }
}
