package kd.bos.mservice.rpc.feign.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.mservice.debug.DebugUtil;

/**
 * Runs a call that came in over Feign: a call from a debug session on the debug session's thread
 * (DebugUtil.invoke), any other call directly.
 */
public class FeignDebugUtil {

	public static <T> T invoke(RequestContext rc, Callable<T> call, Supplier<String> invokerInfo) throws Exception {
		return DebugUtil.invoke(rc, call, invokerInfo);
	}
}
