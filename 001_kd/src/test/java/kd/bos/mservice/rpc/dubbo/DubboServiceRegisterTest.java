/*
 * Starts the embedded registry of DubboTestEnv, registers through ServiceRegister, and reads the
 * provider entries straight from ZooKeeper to check address, port and protocols before calling
 * through the dubbo lookup. Both tests share one registry, so entries made by one stay visible to
 * the other, and each test checks the path of a different interface.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;

import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.InvokeService;
import kd.bos.service.register.ServiceRegister;

/**
 * A service and its consumer registered through ServiceRegister (RPC type dubbo) are
 * published in ZooKeeper, looked up through the dubbo MServiceLookup and called over the Dubbo
 * endpoint of this machine; the provider's error comes back as KDException. MServiceDefineService
 * registers the built-in InvokeService through the same extension, which calls a catalog service
 * by name.
 */
class DubboServiceRegisterTest {

	@BeforeAll
	static void env() throws Exception {
		DubboTestEnv.start();
	}

	@Test
	void registersLooksUpAndCalls() throws Exception {
		String iface = EchoService.class.getName();
		ServiceRegister.registerService("echo.service", "interface=" + iface + "\nclass=" + EchoServiceImpl.class.getName());
		ServiceRegister.registerConsumer("echo.consumer", "interface=" + iface);

		CuratorFramework zk = DubboBeanManager.getDubboClient();
		// Exactly one provider child is expected, and each child name is an encoded provider URL.
		List<String> providers = zk.getChildren().forPath("/kd/kdubbo/c1/" + iface + "/providers");
		assertEquals(1, providers.size());
		URL provider = URL.valueOf(URL.decode(providers.get(0)));
		// The provider's host is this machine's own address, and its port comes from
		// dubbo.protocol.port.
		assertEquals(NetUtils.getLocalHost(), provider.getHost());
		assertEquals(Integer.getInteger("dubbo.protocol.port").intValue(), provider.getPort());

		DubboTestEnv.caller();
		EchoService echo = ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo")
				.lookup(EchoService.class, "app1");
		// remote shows the call went over the network because dubbo.service.lookup.local is false;
		// t1 is the tenant set by DubboTestEnv.caller.
		assertEquals("hi|remote|t1", echo.echo("hi"));

		// The provider's KDException comes back to the consumer with its message intact.
		KDException e = assertThrows(KDException.class, () -> echo.fail("boom"));
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
	}

	/** a catalog service, called by name through the built-in InvokeService */
	@KService(group = "scm", name = "Echo", appIds = {"*"}, dataCodec = {"javaobj"})
	public static class CatalogEcho extends EchoServiceImpl {
	}

	@Test
	void defineServiceRegistersTheBuiltInInvokeService() throws Exception {
		// Set before MServiceDefineService starts, so start sees it.
		System.setProperty("configAppName", "mservice");
		new MServiceDefineService().start();
		List<String> providers = DubboBeanManager.getDubboClient().getChildren()
				.forPath("/kd/kdubbo/c1/" + InvokeService.class.getName() + "/providers");
		// one provider for each protocol, rpc (dubbo) and http
		assertEquals(List.of("dubbo", "http"), providers.stream().map(p -> URL.valueOf(URL.decode(p)).getProtocol()).sorted().toList());

		DubboTestEnv.caller();
		InvokeService invoke = ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo")
				.lookup(InvokeService.class, "app1");
		// scm.Echo is the group and name from CatalogEcho's @KService; echo runs with the argument
		// hi and answers as a direct call would.
		assertEquals("hi|remote|t1", invoke.invoke("scm.Echo", "echo", new Object[] {"hi"}));
	}
}
