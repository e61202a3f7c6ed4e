/*
 * Registers this very server as a monitor node under /eyetest/runtime/monitor/nodes in ZooKeeper,
 * so the cluster thread routes find it and call back into it. The first test calls the node route
 * directly, once with the proxy header and once without it. The second test calls the page routes,
 * which gather from the registered nodes of the chosen apps and show their addresses.
 */
package kd.bos.eye.api.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Thread analysis: each node gives its threads as JSON to a node with the cluster proxy
 * header, and the thread page shows the threads of every registered node.
 */
class ThreadAnalysisTest {

	@BeforeAll
	static void start() throws Exception {
		EyeTestSupport.start();
		// The node JSON gives the app name, this instance's id, the loopback address and the
		// console's own port taken from base(), so a request routed to the node lands on this same
		// server.
		String node = "{\"appName\":\"eyetest\",\"showAppName\":\"eyetest\",\"instanceId\":\"" + Instance.getInstanceId()
				+ "\",\"ip\":\"127.0.0.1\",\"monitorPort\":\"" + URI.create(EyeTestSupport.base()).getPort() + "\"}";
		// The ZooKeeper client comes from the configUrl system property, and
		// creatingParentsIfNeeded builds any missing parents of the path.
		ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
				.forPath("/eyetest/runtime/monitor/nodes/" + Instance.getInstanceId(), node.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void nodeGivesItsThreadsOnlyToTheProxy() throws Exception {
		// The proxy header marks the request as coming from another node. No Session is sent, so
		// the header alone has to admit the request.
		HttpRequest.Builder proxied = HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/newthreaddumpproxy?appname=eyetest&ip=127.0.0.1&live=false"))
				.header(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
		HttpResponse<String> r = EyeTestSupport.send(null, proxied);
		JSONObject dump = JSON.parseObject(r.body());
		assertTrue(dump.getJSONArray("threadDumpInfoList").size() > 0, r.body());
		assertEquals("eyetest", dump.getJSONArray("threadDumpInfoList").getJSONObject(0).getString("appName"));

		// The admin's own session without the header gets 403, so the node route answers other
		// nodes only.
		HttpResponse<String> browser = EyeTestSupport.send(EyeTestSupport.admin(),
				HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/newthreaddumpproxy")));
		assertEquals(403, browser.statusCode());
	}

	@Test
	void threadPageShowsTheNodesThreads() throws Exception {
		HttpResponse<String> page = EyeTestSupport.send(EyeTestSupport.admin(),
				HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/newthreaddump?appname=*&live=false")));
		// The page routes answer 202 on success, not 200.
		assertEquals(202, page.statusCode());
		assertTrue(page.body().contains("127.0.0.1"), page.body());

		// several apps and no ip: each app is taken on all its nodes
		page = EyeTestSupport.send(EyeTestSupport.admin(),
				HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/threadmonitor?appname=eyetest,other&live=false")));
		assertEquals(202, page.statusCode());
		assertTrue(page.body().contains("127.0.0.1"), page.body());
	}
}
