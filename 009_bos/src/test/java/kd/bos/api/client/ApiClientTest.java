/*
 * Starts a Jetty web application on a free local port, with an empty service layer and the test
 * action configuration, then calls it with the internal and external API clients. The internal
 * client resolves relative urls against bos.api.internal.url and sends the current context's
 * session as a cookie; the external client takes absolute urls and an optional Option. Failed
 * calls come back as an ApiResult that carries the exception and status instead of being thrown,
 * except for a relative url when no base is configured. After each test the base property and the
 * context are cleared.
 */
package kd.bos.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.CosmicSysServiceLayer;
import kd.bos.framework.lifecycle.Service;
import kd.bos.service.webserver.JettyServer;

/**
 * The internal and external clients against the web application on this machine: 052's Jetty
 * with the shipped web.xml and kfilter.xml, so the calls reach the actions of testactions.xml
 * through ActionFilter.
 */
class ApiClientTest {

	/** A service layer with no services, so that the web application starts. */
	public static class Layer extends CosmicSysServiceLayer {
		@Override
		public Service[] loadService() {
			return new Service[0];
		}
	}

	private static JettyServer jetty;

	private static String base;

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed before the port number
		// is returned, so something else can bind to that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startWebApplication() throws Exception {
		int port = freePort();
		System.setProperty("actionConfigFiles.config", "kd.bos.actiondispatcher.testactions.xml");
		System.setProperty("webserver.port", String.valueOf(port));
		System.setProperty("sysServiceLayer", "actiontest");
		jetty = new JettyServer();
		jetty.start();
		base = "http://127.0.0.1:" + port + "/ierp";
	}

	@AfterAll
	static void stopWebApplication() throws Exception {
		jetty.stop();
	}

	@AfterEach
	void clear() {
		System.clearProperty("bos.api.internal.url");
		RequestContext.set(null);
	}

	@Test
	void internalClientCallsRelativeUrlsWithTheSessionSyncAndAsync() throws Exception {
		// The base ends in '/', and both "/demo/hello.do" and "demo/echo.do" below resolve against
		// it.
		System.setProperty("bos.api.internal.url", base + "/");
		// Session "s1" reaches the action as KERPSESSIONID=s1, placed before the request's own
		// Cookie header c=2.
		RequestContext.create().setGlobalSessionId("s1");
		ApiClient client = ApiClientFactory.getInternal();
		try {
			ApiRequest get = new ApiRequest("/demo/hello.do", HttpMethod.GET);
			get.addParameter("name", "a&值");
			get.addHeader("Cookie", "c=2");
			ApiResult result = client.execute(get);
			assertTrue(result.isOk());
			// "a&值" arrives unchanged, so the client encodes both the '&' and the non-ASCII
			// character in the query.
			assertEquals("hello a&值 - {} KERPSESSIONID=s1;c=2", result.getData());

			ApiRequest post = new ApiRequest("demo/echo.do", HttpMethod.POST);
			post.setPostData("{\"name\":\"值\",\"count\":1}");
			CompletableFuture<ApiResult> async = new CompletableFuture<>();
			// The callback completes the future, so the test can wait up to 30 seconds for the
			// asynchronous result.
			client.asynExecute(post, async::complete);
			Map<?, ?> body = async.get(30, TimeUnit.SECONDS).getData(Map.class);
			assertEquals(Map.of("name", "值", "count", 2), body.get("data"));
		} finally {
			client.close();
		}
	}

	@Test
	void failedCallsGiveResultsWithTheirException() throws Exception {
		ApiClient external = ApiClientFactory.getExternal(null);
		try {
			// A 404 is not thrown: the result is not ok, and its exception is an
			// HttpResponseException carrying the status code.
			ApiResult missing = external.execute(new ApiRequest(base + "/missing.html", HttpMethod.GET));
			assertFalse(missing.isOk());
			assertEquals(404, ((HttpResponseException) missing.getException()).getStatusCode());

			CompletableFuture<ApiResult> refused = new CompletableFuture<>();
			// freePort returns a port whose socket is already closed, so the connection is refused
			// and the result's status code is -1.
			external.asynExecute(new ApiRequest("http://127.0.0.1:" + freePort() + "/x", HttpMethod.GET), refused::complete);
			assertEquals(-1, refused.get(30, TimeUnit.SECONDS).getStatusCode());
		} finally {
			external.close();
		}
		// a server that takes the connection and never answers: the read times out
		ApiClient.Option option = new ApiClient.Option();
		// With a 1000 ms read timeout, a listening socket that never answers makes the read fail
		// after about a second; assertTimeoutPreemptively stops the test if it hangs for 30
		// seconds instead.
		option.readTimeout = 1000;
		ApiClient impatient = ApiClientFactory.getExternal(option);
		try (ServerSocket silent = new ServerSocket(0)) {
			ApiRequest request = new ApiRequest("http://127.0.0.1:" + silent.getLocalPort() + "/x", HttpMethod.GET);
			ApiResult stalled = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> impatient.execute(request));
			assertTrue(stalled.getException() instanceof SocketTimeoutException);
		} finally {
			impatient.close();
		}
		// a relative url needs bos.api.internal.url
		assertThrows(KDException.class,
				() -> ApiClientFactory.getInternal().execute(new ApiRequest("echo", HttpMethod.GET)));
	}
}
