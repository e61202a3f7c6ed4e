/*
 * Keeps a per-thread chain of collectors. Creating one records the thread's current collector as
 * its parent and makes the new one current. close puts the parent back, so collectors must be
 * closed in reverse order of creation, for example with nested try-with-resources.
 */
package kd.sdk.kingscript.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程收集器: 打开期间, 当前线程上的代码可以把值放入其中, 关闭时恢复外层收集器。
 */
public final class ThreadCollector<T> implements AutoCloseable {

    private static final ThreadLocal<ThreadCollector<?>> current = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so parent is read before
     * current.set(this) replaces it.
     */
    private final ThreadCollector<?> parent = current.get();
    private final T value;

    private ThreadCollector(T value) {
        this.value = value;
        current.set(this);
    }

    public static ThreadCollector<Map<String, Object>> create() {
        return new ThreadCollector<>(new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    static <T> ThreadCollector<T> get() {
        return (ThreadCollector<T>) current.get();
    }

    public T getValue() {
        return value;
    }

    @Override
    public void close() {
        if (parent == null) {
            // Closing the outermost collector removes the thread-local entry instead of setting it
            // to null.
            current.remove();
        } else {
            current.set(parent);
        }
    }
}
