/*
 * Runs JettyServer end to end, once inside this JVM and once as a child JVM started through main.
 * The first test sets the port, resource path and service layer as system properties before the
 * constructor reads them. It then checks through the shared events list that the Layer's service
 * starts with the server and stops with it. The second test sends a slow request to the child,
 * sends SIGTERM once the servlet has printed "serving", and expects the answer still to arrive.
 * slowRequest retries until the child is listening, and freePort picks the port.
 */
package kd.bos.service.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.framework.lifecycle.CosmicSysServiceLayer;
import kd.bos.framework.lifecycle.Service;
import kd.bos.service.web.servlet.KServlet;

/**
 * JettyServer with the shipped webapp/web.xml, named by a test layer whose one service records
 * its start and stop.
 */
class JettyServerTest {

	/**
	 * Static, so the Layer, which the framework creates rather than the test, can reach it; the
	 * list is thread-safe because the service may record its events on a thread other than the
	 * test's.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	public static class Layer extends CosmicSysServiceLayer {
		@Override
		public Service[] loadService() {
			// The layer has one service, whose start and stop do nothing but record themselves.
			return new Service[] { new Service() {
				public String getName() {
					return "recorded";
				}

				public boolean isStarted() {
					return false;
				}

				public void start() {
					events.add("start");
				}

				public void stop() {
					events.add("stop");
				}
			} };
		}
	}

	@Test
	void servesStaticFilesThroughTheFilterChainAndStopsTheLifecycle(@TempDir Path res) throws Exception {
		Files.writeString(res.resolve("index.html"), "hello");
		int port = freePort();
		// All three properties must be set before the constructor, which reads them while building
		// the server.
		System.setProperty("webserver.port", String.valueOf(port));
		System.setProperty("JETTY_WEBRES_PATH", res.toString());
		System.setProperty("sysServiceLayer", "jettytest");
		JettyServer jetty = new JettyServer();
		try {
			jetty.start();
			// The service started during jetty.start, before any request was sent.
			assertEquals(List.of("start"), events);

			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ierp/index.html").openConnection();
			assertEquals(200, c.getResponseCode());
			// KDCommonFilter ran kfilter.xml's trace filter before the chain end served the file
			assertNotNull(c.getHeaderField("traceId"));
			try (InputStream in = c.getInputStream()) {
				// The body is the file written to the temporary resource directory.
				assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// The properties are cleared even when an assertion fails, so later tests build their
			// server from the defaults.
			jetty.stop();
			System.clearProperty("webserver.port");
			System.clearProperty("JETTY_WEBRES_PATH");
			System.clearProperty("sysServiceLayer");
		}
		assertEquals(List.of("start", "stop"), events);
	}

	/** Serves for 3 s; tells the node's output when it begins. */
	public static class SlowServlet implements KServlet {

		@Override
		public void service(ServletRequest request, ServletResponse response) throws IOException {
			System.out.println("serving");
			try {
				// Three seconds leave enough time for SIGTERM to arrive while the request is still
				// inside the servlet.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			response.getWriter().write("done");
		}
	}

	/** The light start's JettyServer.main in its own JVM: with gov.grace.stop.enable, SIGTERM lets the running request finish. */
	@Test
	void gracefulStopLetsTheRunningRequestFinish(@TempDir Path dir) throws Exception {
		int port = freePort();
		Path out = dir.resolve("node.log");
		// The child uses the same java and class path as this test, so it finds the test Layer and
		// slowservlet.xml; the 30 s wait covers the 3 s request.
		Process node = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dwebserver.port=" + port, "-DJETTY_WEBRES_PATH=" + dir,
				"-DsysServiceLayer=jettytest", "-Dgov.grace.stop.enable=true", "-Dgov.grace.stop.wait.time=30",
				"-DKFilterConfigFiles.config=kd.bos.service.webserver.slowservlet.xml", JettyServer.class.getName())
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try {
			// Sent from another thread, because the call blocks for the whole slow request.
			CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> slowRequest(port));
			long deadline = System.currentTimeMillis() + 60_000;
			// Polls the child's merged output every 100 ms, for up to 60 s, so that SIGTERM only
			// follows a request that is already running.
			while (!Files.readString(out).contains("serving") && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			// SIGTERM
			node.destroy();
			// The child's log is the assertion message, so a failure shows what the child printed.
			assertEquals("done", answer.get(30, TimeUnit.SECONDS), Files.readString(out));
			// The child must also exit within 30 s of finishing the request.
			assertTrue(node.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// The child is always killed and waited for, even when an assertion failed.
			node.destroyForcibly().waitFor();
		}
	}

	/** GET /ierp/slow, once the node accepts connections. */
	private static String slowRequest(int port) {
		long deadline = System.currentTimeMillis() + 60_000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ierp/slow").openConnection();
				try (InputStream in = c.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) {
					throw new UncheckedIOException(e);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose an unused port; it is read and released here so the server
		// can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
