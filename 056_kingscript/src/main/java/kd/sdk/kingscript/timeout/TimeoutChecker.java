/*
 * Times a Java call into script code. setupJavaCall opens a checker on the current thread, and
 * checkpoints call checkIfSetup, which throws once the time since opening passes the limit.
 * Checkers nest per thread and close restores the enclosing one, so they must be closed in reverse
 * order.
 */
package kd.sdk.kingscript.timeout;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * Java 调用脚本实现时的超时检查器。打开期间, 当前线程上的检查点(如平台的 kd.bos.api.TimeoutChecker)
 * 在超过时限后抛出异常。
 */
public final class TimeoutChecker implements AutoCloseable {

    @ConfigurableItem(desc = "Java调用脚本实现的超时(ms), 0 表示不限制")
    public static final String CONFIG_JAVA_CALL_TIMEOUT = "kingscript.timeout.javacall";

    private static final ThreadLocal<TimeoutChecker> current = new ThreadLocal<>();

    private final TimeoutChecker parent = current.get();
    /**
     * The clock starts when the checker is built, not at its first check.
     */
    private final long beginTS = System.currentTimeMillis();
    private final long timeout;

    private TimeoutChecker(long timeout) {
        this.timeout = timeout;
        current.set(this);
    }

    public static TimeoutChecker get() {
        return current.get();
    }

    public static TimeoutChecker setupJavaCall() {
        // Read each time a checker is opened; a missing property gives 0, which disables the
        // limit, and a value that is not a number throws NumberFormatException.
        return new TimeoutChecker(Long.parseLong(System.getProperty(CONFIG_JAVA_CALL_TIMEOUT, "0").trim()));
    }

    /**
     * Checks the checker open on this thread, if any: true when one is open, and it throws once
     * its time is up.
     */
    public static boolean checkIfSetup() {
        TimeoutChecker tc = current.get();
        if (tc == null) {
            return false;
        }
        tc.check();
        return true;
    }

    public void check() {
        long cost = System.currentTimeMillis() - beginTS;
        // The test is strictly over the limit: with timeout 1000, a cost of 1000 passes and 1001
        // throws. A nested checker has its own start time and limit and does not inherit its
        // parent's.
        if (timeout > 0 && cost > timeout) {
            throw new ScriptException("Script call timeout: " + cost + "ms (>" + timeout + "ms)");
        }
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
