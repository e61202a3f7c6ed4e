/*
 * Uses stub invokers with fixed URLs and fixed availability, so no network is involved. The load
 * balance and the cluster are loaded by name through Dubbo's extension loader and fed these stubs
 * directly. Each stub answers with its own host, which tells which address was called.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.RpcStatus;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;
import com.alibaba.dubbo.rpc.cluster.directory.StaticDirectory;

import kd.bos.exception.DubboErrorCode;

/**
 * The health-aware load balance ranks an address whose handshake failed last, and the
 * available cluster calls the first available address, failing when none is.
 */
class HealthLoadBalanceTest {

	@Test
	void healthActiveAvoidsAnAddressWhoseHandshakeFailed() {
		Node a = new Node("10.0.0.1", true);
		Node b = new Node("10.0.0.2", true);
		List<Invoker<EchoService>> invokers = Arrays.asList(a, b);
		Invocation call = new RpcInvocation("echo", new Class<?>[] {String.class}, new Object[] {"x"});
		LoadBalance lb = ExtensionLoader.getExtensionLoader(LoadBalance.class).getExtension("healthactive");
		// Records a failed handshake for address a and method echo; the status is kept per URL and
		// method, so both must match the invocation.
		RpcStatus.getStatus(a.getUrl(), "echo").failedHandShake();
		// Twenty tries, so that any random pick of a would show up; b must win every time.
		for (int i = 0; i < 20; i++) {
			assertEquals(b, lb.select(invokers, a.getUrl(), call));
		}
	}

	@Test
	void availableClusterCallsTheFirstAvailableAddress() {
		Node down = new Node("10.0.0.1", false);
		Node up = new Node("10.0.0.2", true);
		Cluster available = ExtensionLoader.getExtensionLoader(Cluster.class).getExtension("available");
		Invocation call = new RpcInvocation("echo", new Class<?>[] {String.class}, new Object[] {"x"});
		// The directory lists down before up, so the first available address means skipping down.
		Invoker<EchoService> joined = available.join(new StaticDirectory<EchoService>(down.getUrl(), Arrays.asList(down, up)));
		assertEquals("10.0.0.2", joined.invoke(call).getValue());

		Invoker<EchoService> none = available.join(new StaticDirectory<EchoService>(down.getUrl(), Arrays.<Invoker<EchoService>>asList(down)));
		RpcException e = assertThrows(RpcException.class, () -> none.invoke(call));
		// When no address is available, the error carries the consumer-provider network-closed
		// code.
		assertEquals(DubboErrorCode.consumerProviderNetworkClose.getCode(), e.getCode());
	}

	private static class Node implements Invoker<EchoService> {
		private final URL url;
		private final boolean available;

		Node(String host, boolean available) {
			// instance.id is the host, so each stub's URL is distinct.
			this.url = URL.valueOf("dubbo://" + host + ":20880/" + EchoService.class.getName() + "?instance.id=" + host);
			this.available = available;
		}

		@Override
		public Class<EchoService> getInterface() {
			return EchoService.class;
		}

		@Override
		public Result invoke(Invocation invocation) {
			return new RpcResult(url.getHost());
		}

		@Override
		public URL getUrl() {
			return url;
		}

		@Override
		public boolean isAvailable() {
			// Fixed at construction; the available cluster reads it to choose an address.
			return available;
		}

		@Override
		public void destroy() {
		}
	}
}
