/*
 * Registers a node "core-node" of app "mall" in ZooKeeper at this console's own port, and waits
 * until the console's node list has picked it up. Then /eye/home must list it, /eye/proxy0 must
 * forward to its goldeye route, and /eye/jmxProxy must collect its Jolokia answers. An address not
 * in the list is refused. The last test checks the session and CSRF rules on the home route: no
 * session gives 401, a forged token gives 403.
 */
package kd.bos.eye.api.appinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.zk.ZKFactory;

/**
 * Node registry and proxying: a node registered in ZooKeeper (as 032's MonitorServerService
 * writes it) is listed by /eye/home, and /eye/proxy forwards to that node's goldeye route with the
 * cluster's proxy header, /eye/jmxProxy gathers the nodes' Jolokia answers; a node that is not
 * registered is refused. The base's session and CSRF
 * rules that every route rests on are checked here too.
 */
class NodeRegistryProxyTest {

	/**
	 * The console's HTTP port, used as the node's monitorPort and in every target URL.
	 */
	private static String port;

	@BeforeAll
	static void start() throws Exception {
		EyeTestSupport.start();
		port = System.getProperty("EYE_HTTP_PORT");
		String url = System.getProperty("configUrl");
		String node = ZKFactory.getZkRootPath(url) + "eyetest/runtime/monitor/nodes/core-node(127.0.0.1)";
		String json = "{\"clusterName\":\"eyetest\",\"appName\":\"mall\",\"instanceId\":\"core-node\",\"ip\":\"127.0.0.1\","
				+ "\"monitorPort\":\"" + port + "\",\"startTimestamp\":1}";
		ZKFactory.getZKClient(url).create().creatingParentsIfNeeded().forPath(node, json.getBytes(StandardCharsets.UTF_8));
		// the node list that the proxies check follows ZooKeeper by a watch
		for (int i = 0; i < 50 && ServiceInfoFactory.get().getServiceList().stream().noneMatch(n -> "core-node".equals(n.getInstanceId())); i++) {
			Thread.sleep(200);
		}
	}

	@Test
	void homeListsTheNodeAndProxyReachesIt() throws Exception {
		JSONObject home = EyeTestSupport.get("/eye/home");
		assertEquals(0, home.getIntValue("code"), home.toJSONString());
		JSONArray nodes = home.getJSONObject("data").getJSONArray("appNameList");
		assertTrue(nodes.stream().anyMatch(n -> "core-node".equals(((JSONObject) n).getString("instanceId"))), nodes.toJSONString());

		// The goldeye route lists system properties filtered by "core.proxy". Finding this value
		// in the answer shows the request really reached the node.
		System.setProperty("core.proxy.mark", "through-proxy");
		String target = URLEncoder.encode("http://127.0.0.1:" + port + "/monitor/goldeye/systemproperties?filter=core.proxy", StandardCharsets.UTF_8);
		JSONObject answer = EyeTestSupport.get("/eye/proxy0?url=" + target);
		assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
		assertTrue(answer.toJSONString().contains("through-proxy"), answer.toJSONString());

		// This IP is not registered, so the proxy answers with code -1.
		String stranger = URLEncoder.encode("http://10.254.254.254:" + port + "/monitor/goldeye/systemproperties", StandardCharsets.UTF_8);
		assertEquals(-1, EyeTestSupport.get("/eye/proxy0?url=" + stranger).getIntValue("code"));
	}

	@Test
	void jmxProxyGathersTheNodesJolokiaAnswers() throws Exception {
		String node = "http://127.0.0.1:" + port + "/monitor/goldeye/jmxapi/";
		// One request set per node URL, each holding Jolokia read requests: here the Runtime
		// MBean's VmName.
		String body = "{\"reqsInfo\":[{\"url\":\"" + node + "\",\"reqMetas\":[{\"type\":\"read\","
				+ "\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"VmName\"}]}]}";
		JSONObject answer = EyeTestSupport.post("/eye/jmxProxy", body);
		// The answer is keyed by node URL, and its value must contain this JVM's own VM name.
		assertTrue(answer.getString(node).contains(System.getProperty("java.vm.name")), answer.toJSONString());
	}

	@Test
	void routesNeedASessionAndChangesACsrfToken() throws Exception {
		String home = EyeTestSupport.base() + "/eye/home";
		// Without a session the route answers 401.
		assertEquals(401, EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(home))).statusCode());

		EyeTestSupport.Session admin = EyeTestSupport.admin();
		// A valid admin cookie with a wrong monitor-csrf-token header is refused with 403.
		var forged = HttpRequest.newBuilder(URI.create(home)).header("Cookie", admin.cookie).header("monitor-csrf-token", "forged")
				.POST(HttpRequest.BodyPublishers.ofString("{}"));
		assertEquals(403, EyeTestSupport.send(null, forged).statusCode());
		var post = HttpRequest.newBuilder(URI.create(home)).POST(HttpRequest.BodyPublishers.ofString("{}"));
		// The same POST sent through the admin session is accepted with code 0.
		assertEquals(0, JSON.parseObject(EyeTestSupport.send(admin, post).body()).getIntValue("code"));
	}
}
