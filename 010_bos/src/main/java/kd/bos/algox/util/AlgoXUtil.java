/*
 * Formats one frame of the current thread's stack as a location string.
 */
package kd.bos.algox.util;

/**
 * Helpers of the job API.
 */
public class AlgoXUtil {

    /**
     * "Class.method(File:line)" of the frame depth levels up the current stack, naming where a
     * plan node was built; "unknown" when the stack is shallower.
     */
    public static String getCallLocationName(int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // Frames count from the top of the stack, so with 3 frames any depth of 3 or more gives
        // "unknown" instead of indexing past the end.
        if (st.length <= depth) {
            return "unknown";
        }
        StackTraceElement e = st[depth];
        return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }
}
