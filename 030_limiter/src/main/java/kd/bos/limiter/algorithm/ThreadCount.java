/*
 * Stores a scene's request count for the current thread in ThreadTruck. Subclasses implement check
 * and use the get and set helpers to read and store that count.
 */
package kd.bos.limiter.algorithm;

import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

/**
 * Base of the per-thread limiters: the request count of a scene is kept in ThreadTruck under
 * LIMITER_COUNT_ plus the scene code.
 */
public abstract class ThreadCount {

    private final static String PREFIX_COUNT = "LIMITER_COUNT_";

    protected Scene scene;
    private final String threadCountKey;

    protected ThreadCount(Scene scene) {
        this.scene = scene;
        // Keying by scene code keeps the counts of different scenes apart on the same thread.
        this.threadCountKey = PREFIX_COUNT + scene.getCode();
    }

    /**
     * Returns when the current thread is within the limit, else throws KDException.
     */
    public void allowRequest() {
        check();
    }

    protected abstract void check();

    protected long getCountInThread() {
        Long count = ThreadTruck.get(this.threadCountKey);
        // A thread with no stored count starts from 0.
        return count == null ? 0L : count;
    }

    protected void setCountIntoThread(long count) {
        ThreadTruck.put(this.threadCountKey, count);
    }
}
