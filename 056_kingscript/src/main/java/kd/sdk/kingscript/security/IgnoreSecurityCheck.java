/*
 * Exempts the current thread from security checks while an instance is open. Instances nest, and
 * close restores the enclosing one, so they must be closed in reverse order.
 */
package kd.sdk.kingscript.security;

/**
 * 打开期间, 当前线程跳过安全检查(引擎初始化脚本、转译器等内部执行)。
 */
public final class IgnoreSecurityCheck implements AutoCloseable {

    private static final ThreadLocal<IgnoreSecurityCheck> current = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so parent captures the enclosing
     * instance before this one replaces it.
     */
    private final IgnoreSecurityCheck parent = current.get();

    private IgnoreSecurityCheck() {
        current.set(this);
    }

    public static IgnoreSecurityCheck setup() {
        return new IgnoreSecurityCheck();
    }

    public static boolean isIgnored() {
        return current.get() != null;
    }

    @Override
    public void close() {
        if (parent == null) {
            current.remove();
        } else {
            current.set(parent);
        }
    }
}
