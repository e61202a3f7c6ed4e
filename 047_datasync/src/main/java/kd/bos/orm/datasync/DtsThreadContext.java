/*
 * A thread-local marker read through isOrmSql. The answer is true whenever the thread-local handed
 * to ThreadScope holds a context, and it reflects only the calling thread.
 */
package kd.bos.orm.datasync;

import kd.bos.thread.ThreadScope;

/**
 * 线程内的ORM/dts自身sql标记: 上下文打开期间本线程执行的sql由ORM(或dts自身)处理同步, ksql变更捕获跳过它们, 可嵌套
 */
public class DtsThreadContext extends ThreadScope<DtsThreadContext> {

    private static final ThreadLocal<DtsThreadContext> current = new ThreadLocal<>();

    private DtsThreadContext() {
        super(current);
    }

    public static DtsThreadContext create() {
        return new DtsThreadContext();
    }

    public static boolean isOrmSql() {
        return current.get() != null;
    }
}
