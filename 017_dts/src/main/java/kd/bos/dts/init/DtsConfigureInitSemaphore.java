/*
 * Hands out one Semaphore for each tenant and account pair of the current request, created on
 * first use with exceedLimit permits.
 */
package kd.bos.dts.init;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.context.RequestContext;

public class DtsConfigureInitSemaphore {

	private static final ConcurrentHashMap<String, Semaphore> globalConfigureInitSizeMap = new ConcurrentHashMap<>(3);
	/**
	 * Read once when the class loads, from the system property dts.exceed.configure.init.limit,
	 * defaulting to 1.
	 */
	private static int exceedLimit = Integer.parseInt(System.getProperty("dts.exceed.configure.init.limit", String.valueOf(1)));
	
	public static Semaphore getDtsConfigureInitSemaphore() {
		RequestContext rc = RequestContext.get();
		return globalConfigureInitSizeMap.computeIfAbsent(rc.getTenantId() + '#' +  rc.getAccountId(), key-> new Semaphore(exceedLimit));
	}
}
