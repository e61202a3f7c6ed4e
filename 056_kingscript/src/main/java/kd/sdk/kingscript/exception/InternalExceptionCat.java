/*
 * Records an interop error in the current KingScriptContext under the runtime attribute
 * "InternalException". A later ScriptException.wrap can then use it in place of the exception it
 * was given. consume removes the error as it returns it, so each recorded error is handed out
 * once.
 */
package kd.sdk.kingscript.exception;

import java.lang.reflect.InvocationTargetException;

import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;

/**
 * 内部异常捕获
 */
public final class InternalExceptionCat {

    public static void cat(String message, Throwable cause) {
        // Nothing is recorded when both arguments are null, when there is no current engine, or
        // when the engine options turn interop capture off.
        if (message != null || cause != null) {
            KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
            if (engine == null || !engine.getOptions().isCatInteropException()) {
                return;
            }
            KingScriptContext ctx = KingScriptContext.get();
            String error = ctx.getExecutionStatement();
            if (message == null) {
                message = cause.getMessage();
            }
            if (error == null) {
                error = message;
            } else {
                // The executing statement is appended after " @", e.g. "bad arg" with statement
                // "x.f()" gives "bad arg @x.f()"; this text is used only when cause is null.
                error = message + " @" + error;
            }
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            Throwable e = cause == null ? new ScriptException(error) : cause;
            ctx.setRuntimeAttr("InternalException", e);
        }
    }

    public static Exception consume() {
        KingScriptContext ctx = KingScriptContext.get();
        return ctx == null ? null : (Exception) ctx.removeRuntimeAttr("InternalException");
    }
}
