/*
 * Registers EchoService with tracing on and calls it through the dubbo lookup with DubboTestEnv's
 * caller context. It then calls the same provider through a bare Dubbo reference with the
 * kdrequestcontext filter removed.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.service.register.ServiceRegister;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.InnerSpan;

/**
 * The filters carry the caller's request context to the provider, run the call on a
 * managed thread, join the consumer's trace on the provider and bring the provider's response
 * header back; a call that carries no context is served too.
 */
class RequestContextFilterTest {

	private static String iface = EchoService.class.getName();

	@BeforeAll
	static void env() throws Exception {
		DubboTestEnv.start();
		System.setProperty("gov.trace.enable", "true");
		ServiceRegister.registerService("echo.service", "interface=" + iface + "\nclass=" + EchoServiceImpl.class.getName());
		ServiceRegister.registerConsumer("echo.consumer", "interface=" + iface);
	}

	@Test
	void carriesTheContextAcrossTheCall() {
		DubboTestEnv.caller();
		EchoService echo = ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo")
				.lookup(EchoService.class, "app1");
		String answer;
		String traceId;
		// The span must be open during the call so the provider can join its trace;
		// try-with-resources closes it afterwards.
		try (TraceSpan span = Tracer.create("RpcRequest", "probe", true)) {
			traceId = InnerSpan.idToHex(span.getInnerSpan().getTraceId());
			answer = echo.probe();
		}
		// acc1 is the caller's account, true means the provider ran on a managed thread, and the
		// trace id must equal the consumer's.
		assertEquals("acc1|true|" + traceId, answer);
		// probe set probe.code on the provider side; the header read here came back with the
		// answer.
		assertEquals("probe.code", ResponseHeaderManage.getHeaders().get("Cosmic-ErrorCode"));
	}

	@Test
	void servesACallWithoutContext() throws Exception {
		List<String> providers = DubboBeanManager.getDubboClient().getChildren().forPath("/kd/kdubbo/c1/" + iface + "/providers");
		URL provider = URL.valueOf(URL.decode(providers.get(0)));
		ReferenceConfig<EchoService> plain = new ReferenceConfig<>();
		plain.setApplication(new ApplicationConfig("outside"));
		plain.setInterface(EchoService.class);
		// Points straight at the provider's address, bypassing the registry.
		plain.setUrl("dubbo://" + provider.getAddress() + "/" + iface);
		// The group must match the provider's, because Dubbo's service key includes it.
		plain.setGroup(provider.getParameter("group"));
		plain.setFilter("-kdrequestcontext");
		// Without a context the tenant is null, so the answer is hi|remote|null.
		assertEquals("hi|remote|null", plain.get().echo("hi"));
	}
}
