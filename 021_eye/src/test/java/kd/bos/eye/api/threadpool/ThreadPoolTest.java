/*
 * Registers this server as a node the same way the thread tests do, but under configAppName
 * eyetest and with the node's own ip, which the pool rows then report. taskTest sends work to a
 * pool named eyepool, and the pool helper fetches its single row through the cluster query. The
 * test then changes the sizes through the set route and reads them back.
 */
package kd.bos.eye.api.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.zk.ZKFactory;

/**
 * Thread pools: a node's pool is listed through the cluster query, resized through the
 * cluster change, and a size past the console's limit is refused with the node's reason.
 */
class ThreadPoolTest {

	@BeforeAll
	static void start() throws Exception {
		// Set before start so the server comes up under the app name used in the node path.
		System.setProperty("configAppName", "eyetest");
		EyeTestSupport.start();
		String node = "{\"appName\":\"eyetest\",\"showAppName\":\"eyetest\",\"instanceId\":\"" + Instance.getInstanceId()
				+ "\",\"ip\":\"" + MonitorConfig.getNodeInfo().getIp() + "\",\"hostIp\":\"127.0.0.1\",\"monitorPort\":\"" + URI.create(EyeTestSupport.base()).getPort() + "\"}";
		ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
				.forPath("/eyetest/runtime/monitor/nodes/" + Instance.getInstanceId(), node.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void poolIsListedResizedAndKeptWithinTheLimit() throws Exception {
		// Three tasks that each sleep 10 go to eyepool so the pool exists before it is queried;
		// all three must be counted as submitted.
		JSONObject task = EyeTestSupport.get("/eye/threadpool/taskTest?poolName=eyepool&count=3&sleep=10");
		assertEquals(3, task.getJSONObject("data").getIntValue("submitted"), task.toJSONString());

		JSONObject pool = pool();
		// 2 is the pool's max size before any change.
		assertEquals(2, pool.getIntValue("maxSize"));
		assertEquals(MonitorConfig.getNodeInfo().getIp(), pool.getString("ipPort"));

		// The row is sent back as it was read, with new sizes, so its other fields name the same
		// pool; range=currentInstance limits the change to this node.
		pool.put("maxSize", 4);
		pool.put("queueSize", 20);
		JSONObject set = EyeTestSupport.post("/eye/threadpool/proxySetThreadPool?range=currentInstance", pool);
		assertEquals("success", set.getString("msg"), set.toJSONString());
		assertEquals(4, pool().getIntValue("maxSize"));
		assertEquals(20, pool().getIntValue("queueSize"));

		// 100000 is past the console's limit. The answer is error, with a per-node errorMsg that
		// starts with maxSize, and the size stays at 4.
		pool.put("maxSize", 100000);
		JSONObject refused = EyeTestSupport.post("/eye/threadpool/proxySetThreadPool?range=currentInstance", pool);
		assertEquals("error", refused.getString("msg"));
		assertTrue(refused.getJSONArray("data").getJSONObject(0).getString("errorMsg").startsWith("maxSize"), refused.toJSONString());
		assertEquals(4, pool().getIntValue("maxSize"));
	}

	/**
	 * Fails the test unless exactly one pool of that name is found, so a second node row would
	 * show up here.
	 */
	private static JSONObject pool() throws Exception {
		JSONObject json = EyeTestSupport.post("/eye/threadpool/proxyGetThreadPool", Map.of("threadPoolName", "eyepool"));
		assertEquals(0, json.getIntValue("code"), json.toJSONString());
		JSONArray pools = json.getJSONObject("data").getJSONArray("pools");
		assertEquals(1, pools.size(), json.toJSONString());
		return pools.getJSONObject(0);
	}
}
