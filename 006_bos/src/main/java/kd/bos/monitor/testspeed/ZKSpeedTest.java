/*
 * Checks for a persistent node named root path + instance id + "-zkspeedtest" on the ZooKeeper
 * client for the url, creates it when absent, then deletes it. SpeedTest.test times the whole
 * doTest call. Every exception is swallowed, so a failed run still reports its elapsed time with
 * an empty detail.
 */
package kd.bos.monitor.testspeed;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZKSpeedTest implements SpeedTest {
	private String url;

	public ZKSpeedTest(String url) {
		this.url = url;
	}

	@Override
	public void doTest() {
		try {
			CuratorFramework client = ZKFactory.getZKClient(url);
			String rootPath = ZKFactory.getZkRootPath(url);
			String p = rootPath + Instance.getInstanceId() + "-zkspeedtest";
			Stat exists = client.checkExists().forPath(p);
			// Creating only when the node is absent stops a leftover node from an earlier run from
			// making create fail; the delete runs in both cases.
			if(exists == null) {
				client.create().withMode(CreateMode.PERSISTENT).forPath(p);
			}
			client.delete().forPath(p);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public String getName() {
		return "zookeeper:" + url;
	}

	@Override
	public String getDes() {
		return "zk (createPath/del)";
	}

}
