/*
 * Launches BosLightWeightDeployInit in a child JVM twice and checks it from outside. The first run
 * uses the default service layer. The second uses -DsysServiceLayer=microkernel and also checks
 * that spans reach EsTestServer. freePort picks the ports and start builds the command line, with
 * node.log in the temp directory as the only output. status polls until the node answers, and stop
 * ends the process and returns the log. Every assertion passes that log as its message. stop runs
 * in finally, so no child JVM outlives a failed test.
 */
package kd.bos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.stubs.es.EsTestServer;

/**
 * The light-weight node as the README starts it, in its own JVM on free ports, stopped by a
 * termination signal: the cosmic layer (default) and the micro-kernel layer with the Elasticsearch stand-in.
 */
class BosLightWeightDeployInitTest {

	/**
	 * Binding port 0 lets the system choose a free port. The socket is closed before the number is
	 * returned, so the port is free only until something else binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The child uses this JVM's java binary and class path, and its web resources, webapp and
	 * action config all point into dir. The first test checks the --add-opens flags by asserting
	 * that no InaccessibleObjectException is logged. Extra settings are added after the fixed
	 * options and before the main class, so they act as JVM options too. Stdout and stderr both go
	 * to dir/node.log.
	 */
	private static Process start(Path dir, int webPort, int zkPort, String... settings) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.math=ALL-UNNAMED", "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "-Dlogback.configurationFile=run/logback.xml",
				"-Dwebserver.port=" + webPort, "-Dembed.zookeeper.port=" + zkPort,
				"-DJETTY_WEBRES_PATH=" + dir, "-DJETTY_WEBAPP_PATH=" + dir, "-DActionConfigFile=" + dir.resolve("actionconfig.xml"), "-Dmq.server=type=fakemq"));
		cmd.addAll(List.of(settings));
		cmd.add(BosLightWeightDeployInit.class.getName());
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("node.log").toFile()).start();
	}

	/**
	 * Retries every 100 ms, up to 600 times (about a minute), while the connection fails. Any HTTP
	 * status returns at once, including 404 or 500. The result 0 means the server never answered.
	 */
	static int status(String url) throws Exception {
		for (int i = 0; i < 600; i++) {
			try {
				return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		return 0;
	}

	/**
	 * destroy sends the termination signal, so the node's shutdown hooks run. The log is read only
	 * after the process has exited within 30 seconds, so it includes their output.
	 */
	private static String stop(Process node, Path dir) throws Exception {
		node.destroy();
		assertTrue(node.waitFor(30, TimeUnit.SECONDS));
		return Files.readString(dir.resolve("node.log"), StandardCharsets.UTF_8);
	}

	@Test
	void nodeStartsZooKeeperJettyAndTheServiceLayerAndStopsOnShutdown(@TempDir Path dir) throws Exception {
		// no library's log4j 1 configuration takes the loggers away from run/logback.xml
		assertNull(BosLightWeightDeployInit.class.getResource("/log4j.properties"));
		int webPort = freePort();
		int zkPort = freePort();
		Process node = start(dir, webPort, zkPort);
		String out;
		try {
			// the cosmic layer loads whole (its last services are 028's kdtx ones): the web application answers
			int status = status("http://127.0.0.1:" + webPort + "/ierp/");
			out = Files.readString(dir.resolve("node.log"), StandardCharsets.UTF_8);
			// Fails on 0 (no answer) or 503; any other status shows the web application is
			// mounted.
			assertTrue(status > 0 && status != 503, status + out);
			// Besides the status, the log must hold the node's start marker text and no
			// service-creation failure.
			assertTrue(out.contains("开始启动"), out);
			assertFalse(out.contains("Can't create service"), out);

			// srvr is a ZooKeeper four-letter command. The server writes its stats and then closes
			// the connection, which is what lets readAllBytes return.
			try (Socket zk = new Socket("127.0.0.1", zkPort)) {
				OutputStream o = zk.getOutputStream();
				o.write("srvr".getBytes(StandardCharsets.US_ASCII));
				o.flush();
				InputStream in = zk.getInputStream();
				assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("Zookeeper version"));
			}
		} finally {
			// out is reassigned here so that the assertions below read the log including the
			// shutdown lines.
			out = stop(node, dir);
		}
		// the shutdown hooks: Jetty's stop, then ServiceInitListener's
		assertTrue(out.contains("Stopped ServerConnector"), out);
		assertTrue(out.contains("已终止"), out);
		assertFalse(out.contains("InaccessibleObjectException"), out);
	}

	@Test
	void microKernelLayerStartsTheMonitorAndTheConsoleAndReportsSpans(@TempDir Path dir) throws Exception {
		// EsTestServer starts before the node so its URL can be passed as gov.reporter.es.url.
		EsTestServer es = EsTestServer.start();
		int webPort = freePort();
		int eyePort = freePort();
		int monitorPort = freePort();
		// The ZooKeeper port is picked inline and not kept, because this test never connects to
		// it.
		Process node = start(dir, webPort, freePort(), "-DsysServiceLayer=microkernel", "-Dgov.reporter.es.url=" + es.getUrl(),
				"-DEYE_HTTP_PORT=" + eyePort, "-DMONITOR_HTTP_PORT=" + monitorPort, "-Dgov.trace.enable=true",
				"-Dgov.report.filter.time.enable=false");
		try {
			int status = status("http://127.0.0.1:" + webPort + "/ierp/");
			String out = Files.readString(dir.resolve("node.log"), StandardCharsets.UTF_8);
			assertTrue(status > 0 && status != 503, status + out);
			assertFalse(out.contains("Can't create service"), out);
			// the console's public key route needs no session; both servers answer JSON with 202
			assertEquals(202, status("http://127.0.0.1:" + eyePort + "/monitor/eye/getPublicKey?key=admin"), out);
			assertEquals(202, status("http://127.0.0.1:" + monitorPort + "/monitor"), out);
			// the web request's span reaches the Elasticsearch stand-in, in the cluster's index of the day
			String index = "bos-embed-span-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			JSONArray hits = new JSONArray();
			// Polls up to 300 times at 100 ms, searching only once the day's index exists, and
			// stops at the first non-empty hits. On timeout hits stays empty and reading its first
			// element below throws.
			for (int i = 0; i < 300 && hits.isEmpty(); i++) {
				Thread.sleep(100);
				if (status(es.getUrl() + "/" + index) == 200) {
					hits = JSON.parseObject(get(es.getUrl() + "/" + index + "/_search")).getJSONObject("hits").getJSONArray("hits");
				}
			}
			assertEquals("webrequest", hits.getJSONObject(0).getJSONObject("_source").getString("serviceName"), hits.toJSONString());
		} finally {
			stop(node, dir);
			es.stop();
		}
	}

	/**
	 * Reads the whole body as UTF-8. Unlike status, it does not retry, and it throws on a refused
	 * connection or an error status.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
