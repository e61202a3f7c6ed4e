/*
 * Takes a snapshot of a thread context through a restorer and later reapplies or clears it, so
 * get() must run before debugSet(). With a null restorer, every call does nothing.
 */
package kd.sdk.kingscript.debug;

/**
 * 用于包装ThreadLocal对象，以便在调试时恢复线程上下文
 *
 */
public final class DebugThreadLocalRestorerWrapper<T> {

    private final DebugThreadLocalRestorer<T> restorer;

    /**
     * Last captured value; it is null until get() runs, and debugSet() passes whatever is held.
     */
    private T value;

    public DebugThreadLocalRestorerWrapper(DebugThreadLocalRestorer<T> restorer) {
        this.restorer = restorer;
    }

    public void get() {
        if (restorer != null) {
            value = restorer.get();
        }
    }

    public void debugSet() {
        if (restorer != null) {
            restorer.debugSet(value);
        }
    }

    public void debugRemove() {
        if (restorer != null) {
            restorer.debugRemove();
        }
    }
}
