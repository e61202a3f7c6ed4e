package kd.bos.orm.datasync;

/**
 * 线程内排除数据同步: 上下文打开期间本线程执行的sql不产生同步数据, 可嵌套
 */
public class DtsExcludeSyncContext implements AutoCloseable {

    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private boolean closed;

    private DtsExcludeSyncContext() {
        depth.get()[0]++;
    }

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    public static boolean isExclude() {
        return depth.get()[0] > 0;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            depth.get()[0]--;
        }
    }
}
