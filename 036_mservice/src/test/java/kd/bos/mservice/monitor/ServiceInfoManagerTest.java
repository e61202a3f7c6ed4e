/*
 * Starts an embedded ZooKeeper on a free port with a temporary data dir, points configUrl at it
 * with the /kd root and cluster c1, and writes monitor node entries and Dubbo provider entries
 * directly through a Curator client. One test waits for MserviceInfo to pick up the monitor nodes
 * and checks lookups by ip and by app name. The other checks that ZkManagerService removes only
 * one host's monitor node and only the local node's provider entry.
 */
package kd.bos.mservice.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.dubbo.common.URL;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

/**
 * Node info read from the monitor nodes in ZooKeeper, and ZkManagerService removing a node's
 * monitor and Dubbo provider entries. configUrl has a root path, as on a shared ZooKeeper.
 */
class ServiceInfoManagerTest {

	/**
	 * Full path of the monitor nodes under the /kd root; each child is named id(ip) and holds
	 * JSON.
	 */
	private static final String NODES = "/kd/c1/runtime/monitor/nodes";
	private static CuratorFramework zk;

	@BeforeAll
	static void zookeeper(@TempDir java.nio.file.Path dir) throws Exception {
		int port;
		// Binding port 0 picks a free port, and the socket is closed again before the embedded
		// ZooKeeper takes that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("embed.zookeeper.port", String.valueOf(port));
		System.setProperty("embed.zookeeper.dataDir", dir.toString());
		EmbedZookeeperService.main(new String[0]);
		// Set after the server has started, so the client created below connects to a running
		// server.
		System.setProperty("configUrl", "127.0.0.1:" + port + "/kd");
		System.setProperty("clusterName", "c1");
		zk = ZKFactory.getZKClient(System.getProperty("configUrl"));
	}

	private static void node(String path, String data) throws Exception {
		// creatingParentsIfNeeded builds the whole deep path on the empty server. Creating a path
		// that already exists throws, so each test uses its own node names.
		zk.create().creatingParentsIfNeeded().forPath(path, data.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void nodeInfoFollowsTheMonitorNodes() throws Exception {
		MserviceInfo info = ServiceInfoFactory.get();
		assertNull(info.getAppNameByIp("10.0.0.2"));
		node(NODES + "/n1(10.0.0.1)", "{\"appName\":\"app1\",\"instanceId\":\"n1\",\"ip\":\"10.0.0.1\",\"monitorPort\":\"9999\",\"webNode\":true}");
		node(NODES + "/bad(10.0.0.3)", "not json");
		// The entry that is not JSON sits between two good ones, and n2 carries a field the info
		// type does not know, yet n2 still loads.
		node(NODES + "/n2(10.0.0.2)", "{\"appName\":\"app2\",\"instanceId\":\"n2\",\"ip\":\"10.0.0.2\",\"unknown\":1}");
		// the node that is not JSON is skipped, the others load
		for (int i = 0; i < 100 && (info.getAppNameByIp("10.0.0.2") == null || info.getInstanceIdByIp("10.0.0.1") == null); i++) {
			// Polls up to 100 times at 100 ms, about 10 seconds in all, since the entries are not
			// visible to MserviceInfo at once after they are written.
			Thread.sleep(100);
		}
		assertEquals("app2", info.getAppNameByIp("10.0.0.2:8080"));
		assertEquals("n1", info.getInstanceIdByIp("10.0.0.1"));
		assertEquals("http://10.0.0.1:9999", info.getServiceInfoByAppName("app1").getMonitorUrl(false));
		assertTrue(info.getServiceInfoByAppName("app1").isWebNode());
	}

	@Test
	void unregisterRemovesOnlyThisHostsNodes() throws Exception {
		node(NODES + "/u1(10.0.1.1)", "{\"appName\":\"u1\"}");
		node(NODES + "/u2(10.0.1.2)", "{\"appName\":\"u2\"}");
		ZkManagerService.doUnRegisterMonitor("10.0.1.2");
		assertTrue(zk.getChildren().forPath(NODES).contains("u1(10.0.1.1)"));
		assertTrue(!zk.getChildren().forPath(NODES).contains("u2(10.0.1.2)"));

		String providers = "/kd/kdubbo/c1/kd.bos.service.DispatchService/providers";
		String local = URL.encode("dubbo://" + NetAddressUtils.getLocalIpAddress() + ":20880/kd.bos.service.DispatchService?v=1");
		String other = URL.encode("dubbo://10.9.9.9:20880/kd.bos.service.DispatchService?v=1");
		node(providers + "/" + local, "");
		node(providers + "/" + other, "");
		ZkManagerService.doUnRegisterRpc();
		assertEquals(Arrays.asList(other), zk.getChildren().forPath(providers));
	}
}
