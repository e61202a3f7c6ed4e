/*
 * Turns any throwable into a RuntimeException, an XdbException or a caller-chosen exception type,
 * and renders stack traces as strings. The two `as` methods return the throwable unchanged when it
 * already fits the type. Otherwise they build a new instance by reflection, using the first public
 * constructor that takes a cause, or a message and a cause. When no constructor fits, they throw
 * an XdbException.
 */
package kd.bos.xdb.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

import kd.bos.bundle.Resources;

public final class ExceptionUtil {

    /**
     * The XdbException is only built to capture the current call stack and is never thrown, so the
     * text shows where this was called from.
     */
    public static String getStackTrace(String msg) {
        return getStackTrace(new XdbException(msg));
    }

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * A checked exception gets wrapped with e as its cause, so callers can rethrow it without
     * declaring it.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    /**
     * Always wraps, even a RuntimeException, so that msg is kept.
     */
    public static RuntimeException asRuntimeException(String msg, Throwable e) {
        return new RuntimeException(msg, e);
    }

    public static XdbException wrap(String msg) {
        return new XdbException(msg);
    }

    /**
     * Returning an existing XdbException itself avoids nesting one inside another.
     */
    public static XdbException wrap(Throwable e) {
        if (e instanceof XdbException) {
            return (XdbException) e;
        }
        return new XdbException(e);
    }

    public static XdbException wrap(String msg, Throwable e) {
        return new XdbException(msg, e);
    }

    public static <T extends Exception> T as(Class<T> type, Throwable e) {
        // The check uses e's runtime class, so a subclass of type also passes through unchanged.
        if (type.isAssignableFrom(e.getClass())) {
            return (T) e;
        }
        Constructor<?>[] cs = type.getConstructors();
        for (Constructor<?> c : cs) {
            // Example: for IllegalStateException and an IOException, the (Throwable) constructor
            // matches, giving new IllegalStateException(ioe).
            if (c.getParameterCount() == 1 && Throwable.class.isAssignableFrom(c.getParameterTypes()[0])) {
                try {
                    return (T) c.newInstance(e);
                } catch (Exception ignored) {
                    throw wrap(e);
                }
            }
        }
        throw new XdbException(Resources.get("bos-xdb", "ExceptionUtil_0",
                "\u5f02\u5e38\u7c7b{0}\u65e0\u9002\u5408\u7684\u6784\u9020\u65b9\u6cd5\u3002", new Object[]{type}));
    }

    /**
     * msg is used only when a new instance is built; if e already fits, msg is dropped.
     */
    public static <T extends Exception> T as(Class<T> type, String msg, Throwable e) {
        if (type.isAssignableFrom(e.getClass())) {
            return (T) e;
        }
        Constructor<?>[] cs = type.getConstructors();
        for (Constructor<?> c : cs) {
            if (c.getParameterCount() == 2 && String.class.isAssignableFrom(c.getParameterTypes()[0]) &&
                    Throwable.class.isAssignableFrom(c.getParameterTypes()[1])) {
                try {
                    return (T) c.newInstance(msg, e);
                } catch (Exception ignored) {
                    throw wrap(e);
                }
            }
        }
        throw new XdbException(Resources.get("bos-xdb", "ExceptionUtil_0",
                "\u5f02\u5e38\u7c7b{0}\u65e0\u9002\u5408\u7684\u6784\u9020\u65b9\u6cd5\u3002", new Object[]{type}));
    }
}
