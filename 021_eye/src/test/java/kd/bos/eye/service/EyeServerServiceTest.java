/*
 * Tests the eye console service in a fixed order. The first test holds a port open and expects
 * EyeServerService to stay unstarted on it. The second test starts the console through
 * EyeTestSupport and checks that /eye/webPort refuses an anonymous call with 401 and reports the
 * configured port. It then mounts the same routes on an embedded Jetty and an embedded Tomcat and
 * expects code 0 from each. The EYE_HTTP_PORT property set by the first test is never cleared
 * here, and the second test reads that property back.
 */
package kd.bos.eye.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.httpserver.EyeInstaller;

/**
 * EyeServerService starts the console on EYE_HTTP_PORT (a taken port leaves it not started,
 * without stopping the other services), and EyeInstaller mounts the same routes on a Jetty context
 * and on a Tomcat context through the jetty and tomcat HttpServerHandler extensions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EyeServerServiceTest {

	@Test
	@Order(1)
	void aTakenPortLeavesTheServiceNotStarted() throws Exception {
		// Port 0 lets the system pick a free port; the socket stays bound inside the try, so the
		// service meets a taken port.
		try (ServerSocket taken = new ServerSocket(0)) {
			System.setProperty("EYE_HTTP_PORT", String.valueOf(taken.getLocalPort()));
			EyeServerService service = new EyeServerService();
			// The test passes only if start returns normally on the bind failure and isStarted
			// then reports false.
			service.start();
			assertFalse(service.isStarted());
		}
	}

	@Test
	@Order(2)
	void theConsoleAnswersOnItsPortAndOnJetty() throws Exception {
		EyeTestSupport.start();
		String port = System.getProperty("EYE_HTTP_PORT");
		// The base URL must carry the configured port, e.g. port 8099 must show up as ":8099/".
		assertTrue(EyeTestSupport.base().contains(":" + port + "/"));

		// A null first argument sends the request without credentials.
		HttpResponse<String> anonymous = EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/webPort")));
		assertEquals(401, anonymous.statusCode());
		JSONObject webPort = EyeTestSupport.get("/eye/webPort");
		// The port is compared as a string against the property; the whole body becomes the
		// failure message.
		assertEquals(port, webPort.getJSONObject("data").getString("webPort"), webPort.toJSONString());

		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		jetty.setHandler(context);
		// With the prefix "/ierp" the routes land under /ierp/monitor/eye/, as the URL below
		// shows.
		EyeInstaller.install(context, "/ierp");
		jetty.start();
		try {
			// Jetty was given port 0, so the real port is read back from getURI after start.
			String url = "http://127.0.0.1:" + jetty.getURI().getPort() + "/ierp/monitor/eye/webPort";
			HttpResponse<String> viaJetty = EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(url)));
			assertEquals(0, JSON.parseObject(viaJetty.body()).getIntValue("code"), viaJetty.body());
			assertEquals(401, EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(url))).statusCode());
		} finally {
			jetty.stop();
		}

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("eye-tomcat").toString());
		tomcat.setPort(0);
		Context app = tomcat.addContext("", null);
		// Set only around install and cleared in finally, so the tomcat choice does not reach
		// later code.
		System.setProperty("webserver.type", "tomcat");
		try {
			EyeInstaller.install(app);
		} finally {
			System.clearProperty("webserver.type");
		}
		// getConnector creates the default connector on the port set above; embedded Tomcat starts
		// with no connector unless this is called.
		tomcat.getConnector();
		tomcat.start();
		try {
			// Without a prefix the routes sit at /monitor/eye/, on the port the started connector
			// actually bound.
			String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/monitor/eye/webPort";
			HttpResponse<String> viaTomcat = EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(url)));
			assertEquals(0, JSON.parseObject(viaTomcat.body()).getIntValue("code"), viaTomcat.body());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
