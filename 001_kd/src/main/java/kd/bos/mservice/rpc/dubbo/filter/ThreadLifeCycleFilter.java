/*
 * Wraps every provider-side call in the thread lifecycle, initializes the cache and DB limiters,
 * and marks the thread as serving an external RPC. The limiters are ended in
 * RequestContextFilter's provider cleanup. Out-of-memory errors are reported and rethrown.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.cache.redis.CacheLimiter;
import kd.bos.db.DBLimiter;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadTruck;

@Activate(group = "provider", order = -8000)
public class ThreadLifeCycleFilter implements Filter {
	@Override
	public Result invoke(final Invoker<?> invoker, final Invocation invocation) throws RpcException {
		try {
			ThreadLifeCycleManager.start();
			CacheLimiter.init();
			DBLimiter.init();
			// 标识此线程执行的是外部rpc的请求
			ThreadTruck.put("limiter.is_web_rpc", true);
			return invoker.invoke(invocation);
		}catch(OutOfMemoryError e) {
			// The observer is notified first, then the error propagates unchanged.
			OutOfMemoryObserver.onOutOfMemory(e);
			throw e;
		}finally {
			// Runs on success, exception or error, so every start() is paired with end().
			ThreadLifeCycleManager.end();
		}
	}

}
