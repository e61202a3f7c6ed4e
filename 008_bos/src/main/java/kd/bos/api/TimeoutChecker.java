/*
 * When the boolean system property kingscript.enable is true, checkIfSetup delegates by reflection
 * to the static checkIfSetup method of kd.sdk.kingscript.timeout.TimeoutChecker. Otherwise, or if
 * that class or method cannot be loaded, it always returns false.
 */
package kd.bos.api;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import kd.bos.util.DisCardUtil;

public final class TimeoutChecker {

    private static Supplier<Boolean> checkIfSetup = null;

    static {
        boolean enable = Boolean.getBoolean("kingscript.enable");
        if (enable) {
            try {
                Class<?> clz = Class.forName("kd.sdk.kingscript.timeout.TimeoutChecker");
                Method method = clz.getMethod("checkIfSetup");
                // Method.invoke wraps exceptions thrown by the target in
                // InvocationTargetException, which is not a RuntimeException. Such a failure
                // therefore reaches the caller wrapped in a new RuntimeException, while runtime
                // exceptions thrown by invoke itself pass through unchanged.
                checkIfSetup = () -> {
                    try {
                        return (Boolean) method.invoke(null);
                    } catch (Throwable e1) {
                        if (e1 instanceof RuntimeException) {
                            throw (RuntimeException) e1;
                        }
                        throw new RuntimeException(e1);
                    }
                };
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
    }

    public static boolean checkIfSetup() {
        if (checkIfSetup != null) {
            return checkIfSetup.get();
        }
        return false;
    }
}
