/*
 * Starts a standalone ZooKeeper server from main, with the port and data folder read from system
 * properties and a tick of 2000 ms.
 */
package kd.bos.fake.zookeeper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The in-process standalone ZooKeeper of a light-weight node, on port embed.zookeeper.port (12192
 * by default) with its data in embed.zookeeper.dataDir, else in a new temp folder.
 */
public class EmbedZookeeperService {

	private static final int TICK_TIME = 2000;

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = Integer.parseInt(System.getProperty("embed.zookeeper.port", "12192"));
		String dir = System.getProperty("embed.zookeeper.dataDir");
		// Without the property, each start gets a new empty temp folder, so no data survives a
		// restart.
		File dataDir = dir == null ? Files.createTempDirectory("embed-zookeeper").toFile() : new File(dir);
		// One folder serves as both the snapshot and the transaction-log directory.
		ZooKeeperServer server = new ZooKeeperServer(dataDir, dataDir, TICK_TIME);
		// every client of the node comes from the same address: no per-address connection limit
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(port), 0);
		factory.startup(server);
	}
}
