/*
 * start sets up an app-split node for app1, registers Greeting as an http service and as an http
 * consumer, then starts MServiceDefineService for the built-in InvokeService. The tests read the
 * http provider entry from ZooKeeper to check its port or group. They then call through lookupHttp
 * with a chosen data codec, which first sets the caller's request context.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.InvokeService;
import kd.bos.service.register.ServiceRegister;

/**
 * On an app-split node, services registered with transProtocolType=http are served by
 * Dubbo's http protocol (Tomcat on http.protocol.port) and called through the dubbo lookupHttp:
 * the caller's context arrives, a service error comes back as its KDException, and the built-in
 * InvokeService calls a catalog service by name with a non-binary data codec, and its error comes
 * back with the json codec.
 */
class HttpProtocolTest {

	public interface Greeting {
		/** the inputs, with the caller's account, tenant and trace as the provider sees them */
		String greet(String text, int times);

		void fail(String message);
	}

	public static class GreetingImpl implements Greeting {
		@Override
		public String greet(String text, int times) {
			RequestContext rc = RequestContext.get();
			// text.repeat(times) turns hi with 2 into hihi, followed by the account, tenant and
			// trace id.
			return text.repeat(times) + "|" + rc.getAccountId() + "|" + rc.getTenantId() + "|" + rc.getTraceId();
		}

		@Override
		public void fail(String message) {
			throw new KDException(new ErrorCode("greet.fail", "%s"), message);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		DubboTestEnv.start();
		System.setProperty("appSplit", "true");
		System.setProperty("appIds", "app1");
		System.setProperty("configAppName", "mservice");
		String iface = Greeting.class.getName();
		ServiceRegister.registerService("greeting.service", "interface=" + iface + "\nclass=" + GreetingImpl.class.getName() + "\ntransProtocolType=http");
		ServiceRegister.registerConsumer("greeting.consumer", "interface=" + iface + "\ntransProtocolType=http");
		new MServiceDefineService().start();
	}

	private static <T> T lookupHttp(Class<T> clazz, String dataCodecType) {
		DubboTestEnv.caller();
		// The codec, such as javaobj, hessian or json, is passed to lookupHttp along with the
		// interface and group app1.
		return ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo").lookupHttp(clazz, "app1", dataCodecType);
	}

	private static URL provider(Class<?> clazz) throws Exception {
		List<String> providers = DubboBeanManager.getDubboClient().getChildren().forPath("/kd/kdubbo/c1/" + URL.encode(clazz.getName()) + "/providers");
		// Keeps only the http entry, since a service can also have a dubbo one; get throws if
		// there is none.
		return providers.stream().map(p -> URL.valueOf(URL.decode(p))).filter(u -> "http".equals(u.getProtocol())).findFirst().get();
	}

	@Test
	void callsAnHttpServiceWithTheCallersContext() throws Exception {
		// The http provider listens on http.protocol.port, taken from DubboTestEnv.
		assertEquals(Integer.getInteger("http.protocol.port").intValue(), provider(Greeting.class).getPort());
		Greeting greeting = lookupHttp(Greeting.class, "javaobj");
		// The expected answer is hihi plus acc1, t1 and the fixed trace id from
		// DubboTestEnv.caller.
		assertEquals("hihi|acc1|t1|0000000000000abc", greeting.greet("hi", 2));

		KDException e = assertThrows(KDException.class, () -> greeting.fail("boom"));
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
	}

	@Test
	void invokeServiceOverHttpCallsACatalogServiceByName() throws Exception {
		// The InvokeService provider is registered under group app1, the value of appIds.
		assertEquals("app1", provider(InvokeService.class).getParameter("group"));
		InvokeService invoke = lookupHttp(InvokeService.class, "hessian");
		// Hessian carries the Object[] arguments; echo answers remote with tenant t1.
		assertEquals("hi|remote|t1", invoke.invoke("scm.Echo", "echo", new Object[] {"hi"}));

		// With the json codec, the provider's KDException must still come back with its message.
		KDException e = assertThrows(KDException.class, () -> lookupHttp(InvokeService.class, "json").invoke("scm.Echo", "fail", new Object[] {"boom"}));
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
	}
}
