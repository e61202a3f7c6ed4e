/*
 * Starts Jetty on a free port with one servlet that hands every request to an HTTP-invoker
 * exporter of ContextEcho. Each call then builds a client proxy and puts a consumer invoke context
 * on the thread. The test checks that the provider sees the tenant and the chosen codec, once with
 * javaobj and once with hessian. serve must run before call, because call needs the url that serve
 * sets.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mservice.rpc.dubbo.EchoService;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.thread.ThreadTruck;

/**
 * The HTTP-invoker exporter and proxy factory carry a call, its invoke context and its
 * data codec (the Java object stream, or Hessian for the arguments and the result).
 */
class HttpInvokerTest {

	private static Server server;
	private static String url;

	/** Answers with the text and the tenant of the invoke context that came with the call. */
	public static class ContextEcho implements EchoService {
		@Override
		public String echo(String text) {
			// Reads the context that the exporter put on the provider thread; if it is absent, ctx
			// is null and the call fails.
			KDInvokeContext ctx = (KDInvokeContext) ThreadTruck.get("PROVIDER_KDINVOKECONTEXT_KEY");
			return text + "|" + ctx.getRequestContext().getTenantId() + "|" + ctx.getDataCodecType();
		}

		@Override
		public void fail(String message) {
			throw new IllegalStateException(message);
		}

		@Override
		public String probe() {
			return null;
		}
	}

	@BeforeAll
	static void serve() throws Exception {
		ExtHttpInvokerServiceExporter exporter = new ExtHttpInvokerServiceExporter();
		exporter.setServiceInterface(EchoService.class);
		exporter.setService(new ContextEcho());
		exporter.afterPropertiesSet();
		// Port 0 lets Jetty pick a free port; the port actually used is read back after start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				try {
					exporter.handleRequest(req, resp);
				} catch (Exception e) {
					// This override may only throw IOException, so any other exception is wrapped
					// in one.
					throw new IOException(e);
				}
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		// The path is the interface name; the catch-all mapping accepts any path.
		url = "http://localhost:" + server.getURI().getPort() + "/" + EchoService.class.getName();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static String call(String codec) {
		ExtHttpInvokerProxyFactoryBean bean = new ExtHttpInvokerProxyFactoryBean();
		bean.setServiceInterface(EchoService.class);
		bean.setServiceUrl(url);
		bean.setHttpInvokerRequestExecutor(new ExtSimpleHttpInvokerRequestExecutor(5000, 5000));
		bean.afterPropertiesSet();
		KDInvokeContext ctx = new KDInvokeContext();
		RequestContext rc = new RequestContext();
		rc.setTenantId("t1");
		ctx.setRequestContext(rc);
		ctx.setDataCodecType(codec);
		// The call's context goes under the consumer key for the proxy to send, and finally
		// removes it so the next call starts clean.
		ThreadTruck.put("CONSUMER_KDINVOKECONTEXT_KEY", ctx);
		try {
			return ((EchoService) bean.getObject()).echo("hi");
		} finally {
			ThreadTruck.remove("CONSUMER_KDINVOKECONTEXT_KEY");
		}
	}

	@Test
	void callsWithEachCodec() {
		// The expected answer is text|tenant|codec, for example hi|t1|javaobj.
		assertEquals("hi|t1|javaobj", call("javaobj"));
		assertEquals("hi|t1|hessian", call("hessian"));
	}
}
