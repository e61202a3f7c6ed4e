/*
 * Measures ZooKeeper latency by creating and then deleting a persistent node whose name combines
 * the root path for the url, this instance's id and a fixed suffix. test() either times the whole
 * check/create/delete round trip through doTest(), or, when a test method was given, times the
 * create and the delete separately and returns one of them. getTestResult() runs test(), grades
 * the milliseconds into status 1, 2 or 3 and stores them in the TestResultInfo, recording -1 and
 * the exception message on any failure.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZKSpeedTest implements SpeedTest {

	private String url;

	/**
	 * Null selects the full round-trip timing; when set, it is also appended to the node path and
	 * picks which timing is reported.
	 */
	private String testMethod;

	public ZKSpeedTest(String url) {
		this.url = url;
	}

	public ZKSpeedTest(String url, String testMethod) {
		this.url = url;
		this.testMethod = testMethod;
	}

	@Override
	public long test() {
		long timestamp;
		if(testMethod == null) {
			long start = System.currentTimeMillis();
			doTest();
			timestamp = System.currentTimeMillis() - start;
		}
		else {
			try {
				CuratorFramework client = ZKFactory.getZKClient(url);
				String rootPath = ZKFactory.getZkRootPath(url);

				// The extra suffix keeps this node apart from the one doTest() uses.
				String p = rootPath + Instance.getInstanceId() + "-zkspeedtest-" + testMethod;
				Stat exists = client.checkExists().forPath(p);
				// The timer starts after the existence check, so createTime covers only the
				// create; if the node already exists the create is skipped and createTime is close
				// to zero.
				long start = System.currentTimeMillis();
				if(exists == null) {
					client.create().withMode(CreateMode.PERSISTENT).forPath(p);
				}
				long createTime = System.currentTimeMillis() - start;
				start = System.currentTimeMillis();
				client.delete().forPath(p);
				long delTime = System.currentTimeMillis() - start;
				// "del" reports the delete time, anything else the create time
				timestamp = "del".equals(testMethod) ? delTime : createTime;
			}
			catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return timestamp;
	}

	@Override
	public void doTest() {
		try {
			CuratorFramework client = ZKFactory.getZKClient(url);
			String rootPath = ZKFactory.getZkRootPath(url);

			String p = rootPath + Instance.getInstanceId() + "-zkspeedtest";
			Stat exists = client.checkExists().forPath(p);
			if(exists == null) {
				client.create().withMode(CreateMode.PERSISTENT).forPath(p);
			}
			client.delete().forPath(p);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return "Zookeeper";
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getDes() {
		return testMethod == null ? "createPath/del" : testMethod;
	}

	@Override
	public void getTestResult(TestResultInfo info) {
		try {
			long timestamp = test();
			info.setDes(getDes() + " " + getLastDetailTestInfo());
			// For example 15 ms gives status 2 and 25 ms gives status 3; the three ranges match
			// the thresholds returned by getStatusDes().
			if(timestamp >= 0L && timestamp <= 10L) {
				info.setStatus(1);
			}
			else if(timestamp > 10L && timestamp <= 20L) {
				info.setStatus(2);
			}
			else if(timestamp > 20L) {
				info.setStatus(3);
			}
			info.setTimestap(timestamp);
		} catch (Exception e) {
			// -1 marks a failed run rather than a measured time.
			info.setTimestap(-1L);
			info.setDes(getDes() + ",exception:" + e.getMessage());
		}
	}

	@Override
	public String getStatusDes() {
		return "正常：<=10ms, 慢：>10ms&<=20ms, 超慢：>20ms";
	}
}
