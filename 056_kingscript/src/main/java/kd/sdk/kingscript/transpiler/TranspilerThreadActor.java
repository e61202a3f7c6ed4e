/*
 * Runs transpile tasks on daemon threads with 64 MB stacks, taken from a cached pool, and blocks
 * the caller until the result arrives, unwrapping any failure. Threads of its own group are
 * recognized, so nested calls run in place.
 */
package kd.sdk.kingscript.transpiler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.exception.ScriptException;

/**
 * 转译器的执行线程: Babel 的递归很深, 转译在栈较大的专用线程上执行, 调用方等待结果。
 */
final class TranspilerThreadActor {

    private static final long STACK_SIZE = 64L * 1024 * 1024;
    private static final AtomicInteger seq = new AtomicInteger();
    private static final ThreadGroup group = new ThreadGroup("KingScript-Transpiler");
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(group, r, "KingScript-Transpiler-" + seq.incrementAndGet(), STACK_SIZE);
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs directly when already on an actor thread. An exception of the task is rethrown as it
     * is when unchecked, else wrapped.
     */
    static <T> T invoke(Callable<T> task) {
        try {
            // Already on a pool thread, the task runs in place instead of blocking this thread on
            // another one, and it keeps the large stack.
            if (Thread.currentThread().getThreadGroup() == group) {
                return task.call();
            }
            // The cached pool adds threads on demand, so concurrent callers do not queue behind
            // each other.
            return executor.submit(task).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw ScriptException.wrap(cause);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the submitted task keeps running.
            Thread.currentThread().interrupt();
            throw new ScriptException(e);
        } catch (RuntimeException e) {
            // Unchecked exceptions from a task run in place pass through as they are; checked ones
            // are wrapped below.
            throw e;
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }
}
