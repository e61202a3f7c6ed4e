/*
 * Supplies a router that keeps every invoker, so naming kd_debug_router in a config never narrows
 * the list of candidates.
 */
package kd.bos.mservice.rpc.dubbo.debug;

import java.util.List;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;
import com.alibaba.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * The router {@code kd_debug_router} that the service, reference and registry configs name. A
 * debug session's calls already look up the {@code debug} app group (DubboServiceLookup), so
 * every invoker stays.
 */
public class DebugRouterFactory implements RouterFactory {

	@Override
	public Router getRouter(URL routerUrl) {
		return new AbstractRouter() {
			{
				// Sets the inherited url in an instance initializer because the anonymous subclass
				// has no constructor that takes it.
				url = routerUrl;
			}

			@Override
			public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL u, Invocation invocation) {
				// Returns the same list unchanged; an empty list stays empty.
				return invokers;
			}
		};
	}
}
