/*
 * Interrupts a GraalVM context when a script evaluation runs past its limit. startTiming schedules
 * the interrupt on a shared daemon scheduler, and endTiming cancels it. onTimeout turns the
 * failure caused by the interrupt into a timeout ScriptException. Every startTiming must be paired
 * with an endTiming, and onTimeout belongs in the eval failure path.
 */
package kd.sdk.kingscript.timeout.service;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;

import org.graalvm.polyglot.Context;

/**
 * 脚本执行超时中断: 计时到期后中断引擎上下文中正在执行的脚本。
 */
public final class TimeoutInterrupter {

    /**
     * One thread serves every interrupter, so an interrupt that is slow to run delays any others
     * that fall due.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "KingScript-TimeoutInterrupter");
        t.setDaemon(true);
        return t;
    });

    private final String name;
    private final Context context;
    /**
     * Nesting depth of startTiming calls; the timer belongs to the outermost call.
     */
    private int depth;
    private ScheduledFuture<?> future;
    private volatile boolean timedOut;
    private String sourceName;
    private long timeout;

    private TimeoutInterrupter(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    public static TimeoutInterrupter create(String name, Context context) {
        return new TimeoutInterrupter(name, context);
    }

    /**
     * Only the outermost eval is timed; nested evals run within its limit.
     */
    public synchronized void startTiming(String sourceName, long timeout) {
        // Nested calls only count depth, so sourceName and timeout stay those of the outermost
        // eval.
        if (depth++ > 0) {
            return;
        }
        this.timedOut = false;
        this.sourceName = sourceName;
        this.timeout = timeout;
        this.future = scheduler.schedule(() -> {
            timedOut = true;
            Logs.getLogger().warn(name + " interrupt " + sourceName + " after " + timeout + "ms");
            try {
                // Waits up to 10 seconds for the running script to stop; a failure is only logged,
                // and timedOut stays true.
                context.interrupt(Duration.ofSeconds(10));
            } catch (Exception e) {
                Logs.getLogger().warn(name + " interrupt failed: " + e.getMessage(), e);
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    public synchronized void endTiming() {
        // Only the call that brings depth back to 0 cancels the timer, and an unmatched endTiming
        // at depth 0 does nothing. cancel(false) lets an interrupt that is already running finish.
        if (depth > 0 && --depth == 0 && future != null) {
            future.cancel(false);
            future = null;
        }
    }

    /**
     * Called when an eval failed: if the failure came from the interrupt, throws the timeout error
     * instead.
     */
    public void onTimeout() {
        // Reset before throwing, so a later failure is reported as a timeout only if it timed out
        // again. timedOut is volatile, so the scheduler thread's write is seen here without the
        // lock.
        if (timedOut) {
            timedOut = false;
            throw new ScriptException("Script eval timeout(" + timeout + "ms): " + sourceName);
        }
    }

    /**
     * Drops any pending timer and the nesting count, but leaves timedOut as it is.
     */
    public synchronized void destroy() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        depth = 0;
    }
}
