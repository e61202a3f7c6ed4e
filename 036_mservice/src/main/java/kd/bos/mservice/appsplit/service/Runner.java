/*
 * Registers one instance as an ephemeral ZooKeeper node that holds its app-id string, first
 * creating any missing persistent parent nodes. run creates the node only when it is absent, so
 * repeated runs leave an existing node untouched. Failures in run or createPath are logged and
 * never thrown, so the scheduled task keeps running.
 */
package kd.bos.mservice.appsplit.service;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class Runner implements Runnable {

	private String parentPath;
	private String path;
	private String zookeeper;
	private String info;
	private static Log logger = LogFactory.getLog(Runner.class);
	private final Charset charset=Charset.forName("UTF-8");
	
	public Runner(String parentPath, String path, String zookeeper, String info) {
		this.parentPath = parentPath;
		this.path = path;
		this.zookeeper = zookeeper;
		this.info = info;
	}

	@Override
	public void run() {
		try {
			CuratorFramework client = ZKFactory.getZKClient(zookeeper);
			createPath(client, new File(parentPath));
			Stat exists = client.checkExists().forPath(path);
			if (exists == null) {
				client.getZookeeperClient().getZooKeeper().create(path, info.getBytes(charset),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}
		} catch (Exception e) {
			logger.error("Error when register Node:" + info, e);
		}

	}

	private void createPath(CuratorFramework client, File file) {
		if (file == null) {
			return;
		}
		try {
			// File is used only to walk up parent paths; on Windows it gives backslashes, which
			// are turned back into ZooKeeper's "/" separators.
			String path = file.getPath().replaceAll("\\\\", "/");
			Stat exists = client.checkExists().forPath(path);
			if (exists == null) {
				// Parents are created first, recursing up to the root, because ZooKeeper rejects a
				// node whose parent does not exist.
				createPath(client, file.getParentFile());
				client.getZookeeperClient().getZooKeeper()
						.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		} catch (Exception e) {
			logger.error("create zookeeper path exception",e);
		}
	}

}
