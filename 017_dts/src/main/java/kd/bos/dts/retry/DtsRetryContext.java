/*
 * Marks the current thread, through ThreadTruck, as running a retry from a given source type.
 * create sets the flag, close removes it, and isSource tests it, so it belongs in
 * try-with-resources.
 */
package kd.bos.dts.retry;

import kd.bos.thread.ThreadTruck;

public final class DtsRetryContext implements AutoCloseable {

    private RetrySourceType type;

    private DtsRetryContext(RetrySourceType type) {
        this.type = type;
        ThreadTruck.put(type, true);
    }

    public static DtsRetryContext create(RetrySourceType type) {
        return new DtsRetryContext(type);
    }

    public static boolean isSource(RetrySourceType type) {
        return Boolean.TRUE.equals(ThreadTruck.get(type));
    }

    @Override
    public void close() {
        ThreadTruck.remove(type);
    }

}
