/*
 * Calls the console's /goldeye and /eye diagnostic routes as the admin and checks each answer
 * against state the test can see or create. The checks cover system properties, two local caches,
 * data source and temp table figures, a node registered in ZooKeeper, thread and memory snapshots,
 * a dump download and a bad Redis request. All tests share the one console that EyeTestSupport
 * starts.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.eye.EyeTestSupport;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Node diagnostics: each goldeye route answers this node's own state.
 */
class NodeDiagnosticsTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the console once for the class; later calls return early.
		EyeTestSupport.start();
	}

	@Test
	void systemPropertiesHideTheMonitorPassword() throws Exception {
		JSONObject json = EyeTestSupport.get("/goldeye/systemproperties");
		assertEquals(0, json.getIntValue("code"), json.toJSONString());
		String text = json.getJSONArray("data").toJSONString();
		assertTrue(text.contains("configUrl"), text);
		// EyeTestSupport sets the admin password property, so its absence shows the route filters
		// it out.
		assertFalse(text.contains("monitor.password"), text);
	}

	@Test
	void localCachesAreListedInTheAskedOrder() throws Exception {
		// Both caches share one config of timeout 600 and 100 items, so only their entry counts
		// tell them apart.
		CacheConfigInfo config = new CacheConfigInfo();
		config.setTimeout(600);
		config.setMaxItemSize(100);
		LocalMemoryCache small = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("eyenode", "small", config);
		LocalMemoryCache big = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("eyenode", "big", config);
		small.put("a", "1");
		for (int i = 0; i < 5; i++) {
			big.put("k" + i, "v" + i);
		}
		// Ordered by counts descending, big with 5 entries must come before small with 1.
		JSONArray data = EyeTestSupport.get("/goldeye/localcacheinfo?cachekey=eyenode&orderField=counts&orderType=descending").getJSONArray("data");
		assertEquals(2, data.size(), data.toJSONString());
		assertEquals("big", data.getJSONObject(0).getString("type"));
		assertEquals(5, data.getJSONObject(0).getIntValue("counts"));
		// With no orderType, the test expects small, with 1 entry, first, so the default order is
		// ascending.
		data = EyeTestSupport.get("/goldeye/localcacheinfo?cachekey=eyenode&orderField=counts").getJSONArray("data");
		assertEquals("small", data.getJSONObject(0).getString("type"));

		// a node's caches are cleared when its own id comes in the posted form (as another node sends it)
		System.setProperty("monitor.localcache.clear.all", "true");
		HttpResponse<String> cleared = EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/clearAllLocalCache"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("instanceId=" + Instance.getInstanceId())));
		assertEquals("{}", JSON.parseObject(cleared.body()).getJSONObject("data").toJSONString(), cleared.body());
		// The cleared cache answers null for a key it held, which shows the post reached this
		// node's own caches.
		assertEquals(null, big.get("k0"));
	}

	@Test
	void dataSourcesTempTablesAndPkTempTablesAnswer() throws Exception {
		JSONObject ds = EyeTestSupport.get("/goldeye/datasource");
		assertEquals(0, ds.getIntValue("code"), ds.toJSONString());
		assertNotNull(ds.getJSONObject("data").getJSONArray("dataSourceMXBean"), ds.toJSONString());

		JSONObject temp = EyeTestSupport.get("/goldeye/temptable");
		assertEquals(0, temp.getIntValue("code"), temp.toJSONString());
		assertEquals("db.pktemp.registry", temp.getJSONObject("data").getJSONArray("configTable").getJSONObject(0).getString("key"));

		JSONObject pk = EyeTestSupport.get("/goldeye/pktemptable?browser=true");
		assertEquals(0, pk.getIntValue("code"), pk.toJSONString());
		JSONObject metric = pk.getJSONObject("data").getJSONArray("metric").getJSONObject(0);
		assertEquals(Instance.getInstanceId(), metric.getString("instanceId"));
		assertNotNull(metric.getJSONObject("createTable"));
		assertEquals(24, pk.getJSONObject("data").getJSONArray("configs").size());
		assertTrue(EyeTestSupport.get("/goldeye/pktemptable?opt=checkVersion").getJSONObject("data").getBooleanValue("newVersion"));

		// the cluster's figures: a registered node's (this console under another id), asked over HTTP
		String node = "{\"appName\":\"eyeapp\",\"showAppName\":\"eyeapp\",\"instanceId\":\"eyeapp-pk\",\"ip\":\"127.0.0.1\",\"monitorPort\":\""
				+ URI.create(EyeTestSupport.base()).getPort() + "\"}";
		// The registered node gives this console's own port, under the eyetest cluster path that
		// ThreadDumpUtil lists, so the cluster request comes back to this JVM over HTTP.
		ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
				.forPath("/eyetest/runtime/monitor/nodes/eyeapp-pk", node.getBytes(StandardCharsets.UTF_8));
		JSONArray cluster = EyeTestSupport.get("/goldeye/pktemptable?cluster=true").getJSONObject("data").getJSONArray("metric");
		// One entry is expected, holding the figures of the single node registered above.
		assertEquals(1, cluster.size(), cluster.toJSONString());
	}

	@Test
	void heartbeatThreadDumpMemoryAndTopShowThisNode() throws Exception {
		assertEquals(Instance.getInstanceId(), EyeTestSupport.get("/goldeye/heartbeat").getJSONObject("data").getString("instanceId"));

		JSONObject dump = EyeTestSupport.get("/goldeye/threaddump").getJSONObject("data");
		// The dump must list threads, and among them the JVM's main thread by name.
		assertTrue(dump.getIntValue("total") > 0);
		assertTrue(dump.getJSONArray("threads").toJSONString().contains("\"threadName\":\"main\""));

		// live=1 asks for a live object histogram, and java.lang.String instances exist in any
		// running JVM.
		JSONObject mem = EyeTestSupport.get("/goldeye/meminfo?live=1").getJSONObject("data");
		assertTrue(mem.getJSONObject("heap").getLongValue("used") > 0);
		assertTrue(mem.getJSONArray("objects").toJSONString().contains("java.lang.String"));

		JSONObject top = EyeTestSupport.get("/goldeye/topCommand").getJSONObject("data");
		assertEquals(Instance.getInstanceId(), top.getString("instanceId"));
		// top must list at least one thread for this instance.
		assertFalse(top.getJSONArray("threads").isEmpty());
	}

	@Test
	void printThreadDumpGivesTheDumpAsAFile() throws Exception {
		HttpResponse<String> r = EyeTestSupport.send(EyeTestSupport.admin(),
				HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/printThreadDump")));
		// The download is marked as an attachment, so a browser saves it instead of showing it.
		assertTrue(r.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
		assertTrue(r.body().contains("\"main\""), r.body());
	}

	@Test
	void redisAnswersABadBody() throws Exception {
		// post sends a String body as it is, so the route gets malformed JSON; code 1 is its error
		// answer.
		JSONObject json = EyeTestSupport.post("/eye/redis", "{not json");
		assertEquals(1, json.getIntValue("code"), json.toJSONString());
	}
}
