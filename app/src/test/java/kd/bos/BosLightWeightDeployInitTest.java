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
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The light-weight node as the README starts it, in its own JVM on free ports, stopped by a
 * termination signal.
 */
class BosLightWeightDeployInitTest {

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void nodeStartsZooKeeperJettyAndTheServiceLayerAndStopsOnShutdown(@TempDir Path dir) throws Exception {
		// no library's log4j 1 configuration takes the loggers away from run/logback.xml
		assertNull(BosLightWeightDeployInit.class.getResource("/log4j.properties"));
		int webPort = freePort();
		int zkPort = freePort();
		Path log = dir.resolve("node.log");
		Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "-Dlogback.configurationFile=run/logback.xml",
				"-Dwebserver.port=" + webPort, "-Dembed.zookeeper.port=" + zkPort,
				"-DJETTY_WEBRES_PATH=" + dir, "-DJETTY_WEBAPP_PATH=" + dir, "-DActionConfigFile=" + dir.resolve("actionconfig.xml"), "-Dmq.server=type=fakemq",
				BosLightWeightDeployInit.class.getName())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			int status = 0;
			for (int i = 0; i < 300 && status == 0; i++) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/ierp/").openConnection();
					status = c.getResponseCode();
				} catch (java.io.IOException notYet) {
					Thread.sleep(100);
				}
			}
			// the cosmic layer's list still names 028's kdtx services, not in the build: loading it
			// gets past the dts services and stops with the code's own Error, and the web
			// application answers unavailable
			assertEquals(503, status);
			String out = Files.readString(log, StandardCharsets.UTF_8);
			assertTrue(out.contains("开始启动"), out);
			assertTrue(out.contains("Can't create service by kd.bos.kdtx.server.service.TCRegisterService"), out);

			try (Socket zk = new Socket("127.0.0.1", zkPort)) {
				OutputStream o = zk.getOutputStream();
				o.write("srvr".getBytes(StandardCharsets.US_ASCII));
				o.flush();
				InputStream in = zk.getInputStream();
				assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("Zookeeper version"));
			}
		} finally {
			node.destroy();
			assertTrue(node.waitFor(30, TimeUnit.SECONDS));
		}
		// the shutdown hooks: Jetty's stop, then ServiceInitListener's
		String out = Files.readString(log, StandardCharsets.UTF_8);
		assertTrue(out.contains("Stopped ServerConnector"), out);
		assertTrue(out.contains("已终止"), out);
		assertFalse(out.contains("InaccessibleObjectException"), out);
	}
}
