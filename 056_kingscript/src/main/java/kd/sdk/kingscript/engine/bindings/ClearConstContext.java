/*
 * Thread-local switch read by ScriptBindingsImpl.clear. Instances nest, and each restores the one
 * open before it on close, so use them in try-with-resources and close them in reverse order.
 */
package kd.sdk.kingscript.engine.bindings;

/**
 * 打开期间, bindings 的 clear 也清除 const 属性。
 */
public final class ClearConstContext implements AutoCloseable {

    private static final ThreadLocal<ClearConstContext> current = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so the parent is captured before current
     * is replaced.
     */
    private final ClearConstContext parent = current.get();

    private ClearConstContext() {
        current.set(this);
    }

    public static ClearConstContext setup() {
        return new ClearConstContext();
    }

    static boolean isActive() {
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
