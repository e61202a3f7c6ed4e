/*
 * Uses the invoke context's debug info to decide whether a provider call runs directly or through
 * DebugUtil's reflective thread runners, and rethrows the call's own failure unchanged.
 */
package kd.bos.mservice.rpc.dubbo.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.debug.DebugInfo;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * Runs a provider call. A call from a debug session runs through the layer's debug manager, on
 * the debug session's main thread, or its command thread for a "cmd" caller.
 */
public class DubboDebugUtil {

	@SuppressWarnings("unchecked")
	public static <T> T invoke(KDInvokeContext ctx, Callable<T> call, Supplier<String> invokerInfo) throws Exception {
		// A missing context, a missing request context or a missing debug id all lead to a plain
		// call on the current thread.
		DebugInfo di = ctx == null || ctx.getRequestContext() == null ? null : ctx.getRequestContext().getDebugInfo();
		if (di == null || di.getDebugId() == null) {
			return call.call();
		}
		Method run = "cmd".equals(di.getDebugThreadType()) ? DebugUtil.runAtDebugCmdThread : DebugUtil.runAtDebugMainThread;
		try {
			// The runners are static Methods, so the receiver is null; the invoker-info supplier
			// is wrapped before it is passed along.
			return (T) run.invoke(null, di.getDebugId(), call, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the call's own exception, for example
			// a KDException, rather than InvocationTargetException.
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}
}
