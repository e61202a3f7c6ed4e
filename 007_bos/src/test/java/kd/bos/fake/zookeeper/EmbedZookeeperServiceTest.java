/*
 * Checks that building the lightweight deploy initializer starts an embedded ZooKeeper reachable
 * through the configUrl system property. The test points the server at a free port and a temporary
 * data directory. It then writes a node through a Curator client and reads the same bytes back.
 */
package kd.bos.fake.zookeeper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.BosLightWeightDeployInit;
import kd.bos.zk.ZKFactory;

class EmbedZookeeperServiceTest {

	@TempDir
	Path dir;

	@Test
	void lightWeightInitStartsZookeeperAtConfigUrl() throws Exception {
		// Port 0 makes the OS pick a free port; the socket closes at the end of the block so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("embed.zookeeper.port", String.valueOf(socket.getLocalPort()));
		}
		System.setProperty("embed.zookeeper.dataDir", dir.toString());
		new BosLightWeightDeployInit();
		CuratorFramework zk = ZKFactory.getZKClient(System.getProperty("configUrl"));
		byte[] data = "v".getBytes(StandardCharsets.UTF_8);
		zk.create().creatingParentsIfNeeded().forPath("/embed/node", data);
		assertArrayEquals(data, zk.getData().forPath("/embed/node"));
	}
}
