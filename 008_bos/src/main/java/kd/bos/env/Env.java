/*
 * Looks up kd.bos.framework.lifecycle.SysServiceLayerManager once by reflection and caches its
 * isMicroKernel and getConfigureClassName methods. The two public accessors call those methods and
 * fall back to false or null when the class is absent or the call fails, so callers never see a
 * reflection exception.
 */
package kd.bos.env;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.util.SafeLogUtils;

public class Env {
    private static Class<?> serviceLoaderMannagerClass;
    private static Method isMicroKernelMethod;
    private static Method getConfigureClassNameMethod;

    static {
        try {
            serviceLoaderMannagerClass = Class.forName("kd.bos.framework.lifecycle.SysServiceLayerManager");
            Method[] methods = serviceLoaderMannagerClass.getDeclaredMethods();
            // Methods are matched by name only, so if a name is overloaded, the last one returned
            // by getDeclaredMethods is the one kept.
            for (Method m : methods) {
                if (m.getName().equals("isMicroKernel")) {
                    isMicroKernelMethod = m;
                } else if (m.getName().equals("getConfigureClassName")) {
                    getConfigureClassNameMethod = m;
                }
            }
        } catch (Exception e) {
            SafeLogUtils.none(Env.class, "get isMicroKernel error", e);
            SafeLogUtils.info(Env.class, "get isMicroKernel error");
        }
    }

    public static boolean isMicroKernel() {
        if (isMicroKernelMethod == null) {
            return false;
        }
        try {
            // The class object is passed as the target, and Method.invoke ignores the target for
            // static methods. A failing invoke is logged and yields false.
            return (Boolean)isMicroKernelMethod.invoke(serviceLoaderMannagerClass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            SafeLogUtils.none(Env.class, "get isMicroKernel error", e);
            return false;
        }
    }

    public static String getConfigureClassName() {
        if (getConfigureClassNameMethod == null) {
            return null;
        }
        try {
            return (String)getConfigureClassNameMethod.invoke(serviceLoaderMannagerClass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // A failure yields null, the same as when the method was not found.
            SafeLogUtils.none(Env.class, "get isMicroKernel error", e);
            return null;
        }
    }
}
