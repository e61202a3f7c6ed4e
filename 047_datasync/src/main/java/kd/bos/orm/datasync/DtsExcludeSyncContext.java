/*
 * Marks the calling thread as excluded from sync. isExclude only checks whether the thread-local
 * handed to ThreadScope holds a context, so it never sees other threads.
 */
package kd.bos.orm.datasync;

import kd.bos.thread.ThreadScope;

/**
 * 线程内排除数据同步: 上下文打开期间本线程执行的sql不产生同步数据, 可嵌套
 */
public class DtsExcludeSyncContext extends ThreadScope<DtsExcludeSyncContext> {

    private static final ThreadLocal<DtsExcludeSyncContext> current = new ThreadLocal<>();

    private DtsExcludeSyncContext() {
        super(current);
    }

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    public static boolean isExclude() {
        return current.get() != null;
    }
}
