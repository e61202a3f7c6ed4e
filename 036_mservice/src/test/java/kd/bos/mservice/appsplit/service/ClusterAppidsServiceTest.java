/*
 * Runs the service against an embedded ZooKeeper whose port and data directory come from system
 * properties set before it starts. The identity properties make this node n1 of app app1, with app
 * ids fi and gl. The single test first seeds another node's entry, then checks the published
 * entry, the merged registedAppIds property and the routing, and finally adds a third node while
 * the service runs.
 */
package kd.bos.mservice.appsplit.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.zk.ZKFactory;

/**
 * The micro-kernel layer's ClusterAppidsService on an embedded ZooKeeper: this node's app ids are
 * published, the other nodes' are watched, and app ids route to app names.
 */
class ClusterAppidsServiceTest {

	/**
	 * c1 is the clusterName set below; each child is named instanceId(appName) and holds a
	 * comma-separated list of app ids.
	 */
	private static final String DIR = "/kd/c1/runtime/clusterappids";

	@BeforeAll
	static void zookeeper(@TempDir java.nio.file.Path dir) throws Exception {
		int port;
		// Port 0 picks a free port; the socket closes before ZooKeeper is told to use that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("embed.zookeeper.port", String.valueOf(port));
		System.setProperty("embed.zookeeper.dataDir", dir.toString());
		EmbedZookeeperService.main(new String[0]);
		System.setProperty("configUrl", "127.0.0.1:" + port + "/kd");
		System.setProperty("clusterName", "c1");
		System.setProperty("appName", "app1");
		System.setProperty("instanceId", "n1");
		System.setProperty("appIds", "fi,gl");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, for about 10 s, then asserts one last time so that
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Set<String> registered() {
		String ids = System.getProperty("registedAppIds");
		// registedAppIds holds the app ids of all nodes seen so far, comma-separated; an unset
		// property means none yet.
		return ids == null ? new HashSet<>() : new HashSet<>(Arrays.asList(ids.split(",")));
	}

	@Test
	void publishesWatchesAndRoutesAppIds() throws Exception {
		CuratorFramework zk = ZKFactory.getZKClient(System.getProperty("configUrl"));
		// another node, already running; its empty item is skipped
		zk.create().creatingParentsIfNeeded().forPath(DIR + "/n2(app2)", "gl,,hr".getBytes(StandardCharsets.UTF_8));

		ClusterAppidsService service = new ClusterAppidsService();
		service.start();
		assertTrue(service.isStarted());

		// fi and gl come from this node and hr from n2; the set comparison ignores that gl comes
		// twice.
		await(() -> registered().equals(new HashSet<>(Arrays.asList("fi", "gl", "hr"))));
		assertEquals("fi,gl", new String(zk.getData().forPath(DIR + "/n1(app1)"), StandardCharsets.UTF_8));
		assertEquals("app1", AppSplitServiceManager.getAppSplitService("fi"));
		assertEquals("app2", AppSplitServiceManager.getAppSplitService("hr"));
		// gl is served by both app1 and app2, so either answer is accepted.
		assertTrue(Arrays.asList("app1", "app2").contains(AppSplitServiceManager.getAppSplitService("gl")));
		assertNull(AppSplitServiceManager.getAppSplitService("crm"));
		// A null app id routes to this node's own app name.
		assertEquals("app1", AppSplitServiceManager.getAppSplitService(null));

		// a node that comes later is seen through the watch
		zk.create().forPath(DIR + "/n3(app3)", "crm".getBytes(StandardCharsets.UTF_8));
		await(() -> "app3".equals(AppSplitServiceManager.getAppSplitService("crm")));
		assertTrue(registered().contains("crm"));
	}
}
