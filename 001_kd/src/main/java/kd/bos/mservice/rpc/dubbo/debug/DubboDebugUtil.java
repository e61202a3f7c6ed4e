package kd.bos.mservice.rpc.dubbo.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * Runs a provider call: a call from a debug session on the debug session's thread
 * (DebugUtil.invoke), any other call directly.
 */
public class DubboDebugUtil {

	public static <T> T invoke(KDInvokeContext ctx, Callable<T> call, Supplier<String> invokerInfo) throws Exception {
		return DebugUtil.invoke(ctx == null ? null : ctx.getRequestContext(), call, invokerInfo);
	}
}
