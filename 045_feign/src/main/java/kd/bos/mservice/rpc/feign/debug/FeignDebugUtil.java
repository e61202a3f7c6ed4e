/*
 * Runs an incoming call directly unless the request context carries a debug id. With a debug id,
 * it hands the Callable to a static DebugUtil method through reflection and unwraps any failure,
 * so callers see the call's own exception.
 */
package kd.bos.mservice.rpc.feign.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.mservice.debug.DebugUtil;

/**
 * Runs a call that came in over Feign. A call from a debug session runs through the layer's debug
 * manager, on the debug session's main thread, or its command thread for a "cmd" caller; as 001's
 * DubboDebugUtil does for Dubbo calls. DebugUtil (which loads the debug manager) is touched only
 * for a debug session's call.
 */
public class FeignDebugUtil {

	@SuppressWarnings("unchecked")
	public static <T> T invoke(RequestContext rc, Callable<T> call, Supplier<String> invokerInfo) throws Exception {
		DebugInfo di = rc == null ? null : rc.getDebugInfo();
		// A null context, no debug info and no debug id all lead to a plain direct call on this
		// thread.
		if (di == null || di.getDebugId() == null) {
			return call.call();
		}
		// Both DebugUtil fields hold reflected static methods, hence invoke with a null target.
		Method run = "cmd".equals(di.getDebugThreadType()) ? DebugUtil.runAtDebugCmdThread : DebugUtil.runAtDebugMainThread;
		try {
			return (T) run.invoke(null, di.getDebugId(), call, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
		} catch (InvocationTargetException e) {
			// The callee's own exception replaces the reflection wrapper. Anything that is not an
			// Exception is rethrown as an Error.
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}
}
