/*
 * Immutable pair that KDReflection's searches return; the package-private constructor keeps
 * creation inside kd.bos.security, and a failed search pairs a null class with depth -1.
 */
package kd.bos.security;

/**
 * A class found on the caller stack and its depth, counted from the frame that asked
 * KDReflection; KDReflection.getCallerMethodName(depth) names its method.
 */
public final class KDCallerInfo {

    private final Class<?> callerClass;
    /**
     * Depth 1 is the direct caller of the asking frame.
     */
    private final int callStackDepth;

    KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    /** Null when the stack held no such class. */
    public Class<?> getCallerClass() {
        return callerClass;
    }

    public int getCallStackDepth() {
        return callStackDepth;
    }
}
