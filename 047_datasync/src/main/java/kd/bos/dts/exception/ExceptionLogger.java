/*
 * Static logging helper: each method looks up a Log for the given class and writes the message at
 * a fixed level. getStack and getFullStack turn a Throwable into text for such messages. Before
 * every write it calls OperationContextCreator.getOrCreateDefault with "kdtx-server", so logging
 * from any thread goes through that call first.
 */
package kd.bos.dts.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger {

    /**
     * Shared by all threads and keyed by class name, so each class gets one Log, created on first
     * use and reused after that.
     */
    private static Map<String, Log> logs = new ConcurrentHashMap<>();

    private static Log getLog(Class<?> cla) {
        // On a ConcurrentHashMap, computeIfAbsent calls LogFactory.getLog at most once per name,
        // even when first calls happen concurrently.
        return logs.computeIfAbsent(cla.getName(), k -> LogFactory.getLog(k));
    }

    public static void error(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message);
    }

    public static void error(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message, objects);
    }

    /**
     * When the last argument is a Throwable, Java picks this overload rather than the varargs one
     * because fixed-arity overloads are tried first, so the stack trace is logged as such.
     */
    public static void error(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).error(message, t);
    }

    public static void info(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message);
    }

    public static void info(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message, objects);
    }

    public static void warn(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message);
    }

    public static void warn(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, t);
    }

    public static void warn(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).warn(message, objects);
    }


    /**
     * The log overloads write at info level, exactly like info; the one taking a Throwable passes
     * it on to info.
     */
    public static void log(Class<?> cla, String message) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message);
    }

    public static void log(Class<?> cla, String message, Throwable t) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message, t);
    }

    public static void log(Class<?> cla, String message, Object... objects) {
        OperationContextCreator.getOrCreateDefault("kdtx-server");
        getLog(cla).info(message, objects);
    }

    /**
     * Returns only the innermost cause's message and trace, so the text of outer wrappers is lost,
     * and t must not be null. For example, a wrapper caused by an IOException with message "disk"
     * yields "disk," followed by the IOException trace.
     */
    public static String getStack(Throwable t) {
        // walk down to the root cause
        for (; t.getCause() != null; t = t.getCause()) {
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        // A null message appears as the text "null" before the comma.
        return t.getMessage() + "," + sw.toString();
    }

    /**
     * Unlike getStack, this keeps t's own message, and printStackTrace also prints each "Caused
     * by" section, so the whole cause chain is returned.
     */
    public static String getFullStack(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return t.getMessage() + "," + sw.toString();
    }
}
