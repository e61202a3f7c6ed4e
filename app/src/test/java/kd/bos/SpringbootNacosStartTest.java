/*
 * Runs the Spring Boot node with Feign RPC and Nacos discovery against NacosTestServer in a child
 * JVM. It then checks, through the Nacos client, that the node registered its DispatchService
 * instance with the web port and the rpc transport type. ZooKeeper and EsTestServer run inside the
 * test JVM. The Nacos server and the node each run in a child JVM, writing to a log under the temp
 * directory. The naming lookup is polled until an instance appears or the node dies, and both logs
 * form the failure message.
 */
package kd.bos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.service.bootstrap.springboot.SpringbootApplicationServer;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.stubs.nacos.NacosTestServer;

/**
 * The Spring Boot node with Nacos discovery as the README starts it: the Nacos stand-in in a JVM of
 * its own (its main), the node in another, on free ports; the node's Feign services are registered
 * in the stand-in.
 */
class SpringbootNacosStartTest {

	@Test
	void feignServicesAreRegisteredInTheNacosStandIn(@TempDir Path dir) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String cp = System.getProperty("java.class.path");
		// the stand-in serves gRPC at the client's port + 1000
		int nacosPort = BosLightWeightDeployInitTest.freePort() - 1000;
		String nacosAddr = "127.0.0.1:" + nacosPort;
		int zkPort = BosLightWeightDeployInitTest.freePort();
		int webPort = BosLightWeightDeployInitTest.freePort();
		// zkPort is set as embed.zookeeper.port, the property the other test passes to its node,
		// before main starts ZooKeeper in this JVM. The node reaches it through --configUrl.
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		EmbedZookeeperService.main(null);
		EsTestServer es = EsTestServer.start();
		Process nacos = new ProcessBuilder(java, "-Dlogback.configurationFile=run/logback.xml", "-cp", cp, NacosTestServer.class.getName(), String.valueOf(nacosPort))
				.redirectErrorStream(true).redirectOutput(dir.resolve("nacos.log").toFile()).start();
		// Options before the main class are JVM options. The double-dash arguments after it go to
		// SpringbootApplicationServer. The assertions below expect the Nacos instance on webPort
		// with --webmserviceinone=true.
		Process node = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
				"--add-opens", "java.base/sun.reflect.annotation=ALL-UNNAMED", "-cp", cp,
				"-Dlogback.configurationFile=run/logback.xml", "-DJETTY_WEBAPP_PATH=" + dir, "-DJETTY_WEBRES_PATH=" + dir,
				"-DActionConfigFile=" + dir.resolve("actionconfig.xml"), "-Dlightweightdeploy=true", "-Dmq.server=type=fakemq",
				"-DMONITOR_HTTP_PORT=" + BosLightWeightDeployInitTest.freePort(), SpringbootApplicationServer.class.getName(),
				"--mservice.booter.type=springboot", "--mservice.assembly.type=springboot", "--configUrl=127.0.0.1:" + zkPort,
				"--clusterName=boot", "--appName=bootnode", "--configAppName=mservice,web", "--webmserviceinone=true",
				"--webserver.port=" + webPort, "--mservice.rpc.type=feign", "--mservice.discovery.type=nacos",
				"--gov.reporter.es.url=" + es.getUrl(), "--nacos.server.addr=" + nacosAddr)
				.redirectErrorStream(true).redirectOutput(dir.resolve("node.log").toFile()).start();
		try {
			NamingService naming = NacosFactory.createNamingService(nacosAddr);
			List<Instance> found = List.of();
			// Stops early once an instance is found or the node process has exited, so a crashed
			// node fails quickly with its log instead of waiting the full minute.
			for (int i = 0; i < 600 && found.isEmpty() && node.isAlive(); i++) {
				Thread.sleep(100);
				try {
					// The boot prefix of the service name matches --clusterName=boot above.
					found = naming.getAllInstances("boot-kd.bos.service.DispatchService");
				} catch (NacosException standInNotUpYet) {
					// the client connects again by itself
				}
			}
			// The client is shut down before the assertions, so it is closed whether they pass or
			// fail.
			naming.shutDown();
			// The message is a supplier, so both logs are read only when the assertion fails.
			assertEquals(1, found.size(), () -> read(dir.resolve("node.log")) + read(dir.resolve("nacos.log")));
			assertEquals(webPort, found.get(0).getPort());
			assertEquals("rpc", found.get(0).getMetadata().get("transType"));
		} finally {
			node.destroy();
			// The node gets up to 60 seconds to run its shutdown after the termination signal.
			assertTrue(node.waitFor(60, TimeUnit.SECONDS));
			nacos.destroy();
			nacos.waitFor();
			es.stop();
		}
	}

	/**
	 * Returns the exception text in place of the content, so building a failure message never
	 * throws.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}
}
