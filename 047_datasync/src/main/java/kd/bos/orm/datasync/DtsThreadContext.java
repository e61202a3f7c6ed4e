package kd.bos.orm.datasync;

/**
 * 线程内的ORM/dts自身sql标记: 上下文打开期间本线程执行的sql由ORM(或dts自身)处理同步, ksql变更捕获跳过它们, 可嵌套
 */
public class DtsThreadContext implements AutoCloseable {

    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private boolean closed;

    private DtsThreadContext() {
        depth.get()[0]++;
    }

    public static DtsThreadContext create() {
        return new DtsThreadContext();
    }

    public static boolean isOrmSql() {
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
