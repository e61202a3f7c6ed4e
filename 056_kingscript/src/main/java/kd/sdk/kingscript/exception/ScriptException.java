/*
 * Runtime exception used across the SDK, with static helpers that turn any Throwable from script
 * execution into one. wrap strips reflection and polyglot layers to reach the underlying host
 * error, prefers an interop error recorded by InternalExceptionCat, and returns an existing
 * ScriptException unchanged. asRuntime returns the wrapped cause directly when that cause is
 * already a RuntimeException. Instances can also be chained into a singly linked list through a
 * volatile next field that is updated by compare-and-set.
 */
package kd.sdk.kingscript.exception;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.graalvm.polyglot.PolyglotException;

/**
 * SDK内部异常
 */
public class ScriptException extends RuntimeException {

    public static RuntimeException asRuntime(Throwable e) {
        ScriptException se = ScriptException.wrap(e);
        // When wrap built a new ScriptException around a RuntimeException, the original exception
        // is returned instead of the wrapper.
        if (se.getCause() instanceof RuntimeException) {
            return (RuntimeException) se.getCause();
        }
        return se;
    }

    public static ScriptException wrap(Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        if (e instanceof ScriptException) {
            return (ScriptException) e;
        }
        // A recorded interop error replaces e entirely, and consuming it clears it, so a later
        // wrap will not see it again.
        Exception interopException = InternalExceptionCat.consume();
        if (interopException != null) {
            e = interopException;
        }
        if (e instanceof javax.script.ScriptException
                && e.getCause() != null && e.getCause() instanceof PolyglotException) {
            e = e.getCause();
        }
        if (e instanceof PolyglotException) {
            if (((PolyglotException) e).isHostException()) {
                e = ((PolyglotException) e).asHostException();
            } else if (((PolyglotException) e).getGuestObject() != null) {
                // A guest-language error that carries a thrown guest value is thrown rather than
                // returned, with the string form of that value as the message.
                throw new ScriptException(String.valueOf(((PolyglotException) e).getGuestObject()), e);
            }
        }
        // The Truffle host exception wrapper is recognised by its class name and replaced by its
        // cause.
        if (e.getCause() != null && e.getClass().getName().equals("com.oracle.truffle.host.HostException")) {
            e = e.getCause();
        }
        if (e instanceof ScriptException) {
            return (ScriptException) e;
        }
        return new ScriptException(e);
    }

    private volatile ScriptException next;
    private static final
    AtomicReferenceFieldUpdater<ScriptException, ScriptException> nextUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ScriptException.class, ScriptException.class, "next");

    public ScriptException() {
    }

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptException(Throwable cause) {
        super(cause);
    }

    /**
     * 获取下一个异常
     *
     * @return 下一个异常
     */
    public ScriptException getNextException() {
        return this.next;
    }

    /**
     * 添加下一个异常
     *
     * @param ex 下一个异常
     */
    public void setNextException(ScriptException ex) {
        // Walks to the tail of the chain and appends ex there with compare-and-set. If another
        // thread appended first, the CAS fails and the walk continues from the node just appended,
        // so ex is still placed at the end.
        ScriptException current = this;
        while (true) {
            ScriptException next = current.next;
            if (next != null) {
                current = next;
                continue;
            }
            if (nextUpdater.compareAndSet(current, null, ex)) {
                return;
            }
            current = current.next;
        }
    }
}
