/*
 * Finds which class asked for a guarded operation by walking the current thread's class context.
 * It recovers that class's method name by pairing class-context entries with the frames of a
 * Throwable stack trace. Every public method calls context() in its own frame, so ORIGIN always
 * lands on the frame that called into KDReflection; calling context() from a deeper helper would
 * shift every depth by one. The searches return a KDCallerInfo whose depth getCallerMethodName
 * turns back into a method, while callerCaller skips the caller's whole package.
 */
package kd.bos.security;

import java.util.Arrays;
import java.util.List;

/**
 * Caller-stack helpers for the security checks. Classes come from the class context (no native or
 * reflection frames); method names from a stack trace of the same point, matched frame by frame.
 * Depths count from the frame that called the KDReflection method.
 */
public final class KDReflection {

    /**
     * Subclassed only to reach the protected getClassContext().
     */
    private static final class ClassContext extends SecurityManager {
        Class<?>[] get() {
            return getClassContext();
        }
    }

    /**
     * One instance serves all threads, since getClassContext reads the stack of whichever thread
     * calls it.
     */
    private static final ClassContext CONTEXT = new ClassContext();

    // context(): [0] ClassContext.get, [1] KDReflection.context, [2] the public method, [3] its caller
    private static final int ORIGIN = 3;

    private KDReflection() {
    }

    private static Class<?>[] context() {
        return CONTEXT.get();
    }

    public static boolean isEnableSecurity() {
        return KDSecurityManager.enableSecurity;
    }

    public static boolean isCustomerClass(Class<?> cls) {
        return KDSecurityManager.isCustomerClass(cls);
    }

    public static SecurityException securityException(String msg) {
        return new SecurityException(msg);
    }

    /**
     * The first class above the asking frame that is none of the given classes.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>... classes) {
        Class<?>[] ctx = context();
        List<Class<?>> skip = Arrays.asList(classes);
        // Starts above ctx[ORIGIN], so the asking frame's own class is never returned even when it
        // is not in the skip list.
        for (int i = ORIGIN + 1; i < ctx.length; i++) {
            if (!skip.contains(ctx[i])) {
                // Depth is the distance from the asking frame: a match at ctx[ORIGIN + 2] gives
                // depth 2.
                return new KDCallerInfo(ctx[i], i - ORIGIN);
            }
        }
        return new KDCallerInfo(null, -1);
    }

    /**
     * The first class above the asking frame that is not a subclass of the given class.
     */
    public static KDCallerInfo getCallerClassUntilNotAssignableFrom(Class<?> cls) {
        Class<?>[] ctx = context();
        for (int i = ORIGIN + 1; i < ctx.length; i++) {
            // The class itself and its subclasses are skipped, and so are implementing classes
            // when cls is an interface.
            if (!cls.isAssignableFrom(ctx[i])) {
                return new KDCallerInfo(ctx[i], i - ORIGIN);
            }
        }
        return new KDCallerInfo(null, -1);
    }

    /**
     * The method of the frame at the given depth, as a KDCallerInfo of the same asking frame gave it.
     */
    public static String getCallerMethodName(int depth) {
        // The class context and the stack trace are both taken in this frame, so ORIGIN + depth
        // picks the class a search made from the same asking frame found.
        return methodName(context(), ORIGIN + depth, new Throwable().getStackTrace());
    }

    /**
     * The class that called the code which raised the check: above the asking frame's caller, the
     * first class outside that caller's package (Field.setAccessible → AccessibleObject gives the
     * class that called setAccessible).
     */
    public static Class<?> getCallerCallerClass() {
        Class<?>[] ctx = context();
        // -1 when the stack ends before any class from another package appears.
        int i = callerCaller(ctx);
        return i < 0 ? null : ctx[i];
    }

    public static String getCallerCallerMethodName() {
        Class<?>[] ctx = context();
        return methodName(ctx, callerCaller(ctx), new Throwable().getStackTrace());
    }

    /** True while the JDK's reflection inflation defines its accessor class loader. */
    public static boolean isInflationCreateClassLoader() {
        return inflation(context());
    }

    /** True while the JDK's reflection inflation instantiates a generated accessor. */
    public static boolean isInflationSuppressAccess() {
        return inflation(context());
    }

    /**
     * Both inflation checks share this scan, so they give the same answer for one stack; any
     * matching frame counts, not only the nearest one.
     */
    private static boolean inflation(Class<?>[] ctx) {
        for (Class<?> c : ctx) {
            String n = c.getName();
            if ((n.startsWith("sun.reflect.") || n.startsWith("jdk.internal.reflect."))
                    && (n.contains("AccessorGenerator") || n.contains("ClassDefiner"))) {
                return true;
            }
        }
        return false;
    }

    private static int callerCaller(Class<?>[] ctx) {
        int i = ORIGIN + 1;
        if (i >= ctx.length) {
            return -1;
        }
        // The package of the asking frame's caller; for example, if ctx[4] and ctx[5] are
        // java.lang.reflect classes and ctx[6] is cus.Customer, the result is 6.
        String pkg = packageOf(ctx[i]);
        for (i++; i < ctx.length; i++) {
            if (!packageOf(ctx[i]).equals(pkg)) {
                return i;
            }
        }
        return -1;
    }

    private static String packageOf(Class<?> c) {
        String n = c.getName();
        int dot = n.lastIndexOf('.');
        // Classes in the unnamed package all give an empty string and so count as one package.
        return dot < 0 ? "" : n.substring(0, dot);
    }

    /**
     * st[1] is the asking frame (st[0] the KDReflection method), as ctx[ORIGIN] is. Native and
     * reflection frames stand only in st, hidden (lambda) classes only in ctx.
     */
    private static String methodName(Class<?>[] ctx, int target, StackTraceElement[] st) {
        // j is the first stack-trace frame not yet matched; st[0], the public KDReflection method,
        // is never matched.
        int j = 1;
        for (int i = ORIGIN; i <= target && i < ctx.length; i++) {
            String name = ctx[i].getName();
            int k = j;
            // Native frames and frames of other classes are passed over, since the stack trace
            // holds frames the class context lacks.
            while (k < st.length && (st[k].isNativeMethod() || !st[k].getClassName().equals(name))) {
                k++;
            }
            // A class with no frame left in the trace leaves j unchanged, so the next class is
            // searched from the same place.
            if (k < st.length) {
                if (i == target) {
                    return st[k].getMethodName();
                }
                // Later classes are matched only after this frame, which keeps the two lists in
                // step when a class appears several times.
                j = k + 1;
            }
        }
        // A depth of -1 from a failed search makes target ORIGIN - 1, so the loop never runs and
        // "?" is returned; an unmatched target gives "?" too.
        return "?";
    }
}
