package kd.bos.service.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.framework.lifecycle.CosmicSysServiceLayer;
import kd.bos.framework.lifecycle.Service;

/**
 * JettyServer with the shipped webapp/web.xml, named by a test layer whose one service records
 * its start and stop.
 */
class JettyServerTest {

	static final List<String> events = new CopyOnWriteArrayList<>();

	public static class Layer extends CosmicSysServiceLayer {
		@Override
		public Service[] loadService() {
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
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("webserver.port", String.valueOf(port));
		System.setProperty("JETTY_WEBRES_PATH", res.toString());
		System.setProperty("sysServiceLayer", "jettytest");
		JettyServer jetty = new JettyServer();
		try {
			jetty.start();
			assertEquals(List.of("start"), events);

			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ierp/index.html").openConnection();
			assertEquals(200, c.getResponseCode());
			// KDCommonFilter ran kfilter.xml's trace filter before the chain end served the file
			assertNotNull(c.getHeaderField("traceId"));
			try (InputStream in = c.getInputStream()) {
				assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			jetty.stop();
			System.clearProperty("webserver.port");
			System.clearProperty("JETTY_WEBRES_PATH");
			System.clearProperty("sysServiceLayer");
		}
		assertEquals(List.of("start", "stop"), events);
	}
}
