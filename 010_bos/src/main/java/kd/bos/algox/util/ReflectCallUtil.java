/*
 * Forwards a named Runnable to the executeOnceIncludeRequestContext(String, Runnable) method of a
 * thread pool class that is looked up by reflection once, when this class loads.
 */
package kd.bos.algox.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReflectCallUtil {

    private static final String CLASSNAME_THREADPOOLS = "kd.bos.threads.ThreadPools";
    private static Log logger = LogFactory.getLog(ReflectCallUtil.class);
    private static Class<?> threadPoolsC = null;
    private static Method executeOnceIncludeRequestContextM = null;

    static {
        // A lookup failure is only logged and leaves both fields null, so later calls to
        // executeOnceIncludeRequestContext end in a NullPointerException that the catch below does
        // not handle.
        try {
            threadPoolsC = Class.forName(CLASSNAME_THREADPOOLS);
            executeOnceIncludeRequestContextM = threadPoolsC.getMethod(
                    "executeOnceIncludeRequestContext",
                    new Class[] {String.class, Runnable.class});
            executeOnceIncludeRequestContextM.setAccessible(true);
        } catch (Exception e) {
            logger.error("init kd.bos.threads.ThreadPools error:", e);
        }
    }

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private ReflectCallUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
        try {
            executeOnceIncludeRequestContextM.invoke(threadPoolsC, name, runnable);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Access, argument and target exceptions are logged and rethrown as an unchecked
            // KDException with the method invocation code.
            String errorMsg =
                    "invoke kd.bos.threads.ThreadPools.executeOnceIncludeRequestContext() errror:";
            logger.error(errorMsg, e);
            throw new KDException(e, BosErrorCode.methodInvocation, errorMsg);
        }
    }
}
