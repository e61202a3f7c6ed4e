/*
 * Registers this console's own instance and one more node in ZooKeeper, both pointing at the
 * console's HTTP port, so cluster-wide checks reach real endpoints in this JVM. The tests cover
 * the authenticated /healthcheck/v1 route, the cluster check, the pause switch, indicator configs,
 * alarm records listed as node exceptions, and the file server list. healthCheck talks to the
 * route directly with credentials in the body, while post and EyeTestSupport.get go through the
 * console's admin session.
 */
package kd.bos.eye.api.appha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * App HA and health checks: /healthcheck/v1 with the configured monitor.user's login, the cluster check that asks
 * the other nodes through it, pausing a node, indicator configs, node exceptions, file servers.
 */
class AppHaHealthCheckTest {

	/**
	 * The console's HTTP port, read after start and written into each node's monitorPort.
	 */
	private static String port;

	private static void register(String instanceId, String appName) throws Exception {
		String url = System.getProperty("configUrl");
		// The node path is the ZooKeeper root, then the cluster's nodes path, then
		// "<instanceId>(<ip>)". All nodes use 127.0.0.1.
		String node = ZKFactory.getZkRootPath(url) + "eyetest/runtime/monitor/nodes/" + instanceId + "(127.0.0.1)";
		String json = "{\"clusterName\":\"eyetest\",\"appName\":\"" + appName + "\",\"instanceId\":\"" + instanceId
				+ "\",\"ip\":\"127.0.0.1\",\"monitorPort\":\"" + port + "\",\"startTimestamp\":1}";
		ZKFactory.getZKClient(url).create().creatingParentsIfNeeded().forPath(node, json.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeAll
	static void start() throws Exception {
		if (System.getProperty("monitor.es.url") == null) {
			System.setProperty("monitor.es.url", "http://127.0.0.1:9"); // TEMP until EyeTestSupport sets it
		}
		EyeTestSupport.start();
		port = System.getProperty("EYE_HTTP_PORT");
		// This instance is registered under app "eyetest" and a second node under app "other".
		// Both point at the same port, so the other node's check is answered by this console too.
		register(Instance.getInstanceId(), "eyetest");
		register("other-node", "other");
	}

	/**
	 * Sends the body {"auth":{"username","password"},"params":{"instanceId"}} with no console
	 * session, so only the body's login is checked.
	 */
	private static HttpResponse<String> healthCheck(String password, String instanceId) throws Exception {
		JSONObject body = new JSONObject();
		JSONObject auth = new JSONObject();
		auth.put("username", EyeTestSupport.ADMIN);
		auth.put("password", password);
		body.put("auth", auth);
		body.put("params", Collections.singletonMap("instanceId", instanceId));
		return EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/healthcheck/v1"))
				.POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())));
	}

	/**
	 * Posts through the admin session and fails the test unless code is 0. The message names the
	 * path and the whole answer.
	 */
	private static JSONObject post(String path, Object body) throws Exception {
		JSONObject answer = EyeTestSupport.post(path, body);
		assertEquals(0, answer.getIntValue("code"), path + " " + answer);
		return answer;
	}

	@Test
	void healthCheckAsksEveryNodeAndSeesAPause() throws Exception {
		// A wrong password is refused with HTTP 401 whatever the instanceId.
		assertEquals(401, healthCheck("wrong", "x").statusCode());
		// The correct login is sent in its Encrypters.encode form.
		HttpResponse<String> self = healthCheck(Encrypters.encode(EyeTestSupport.ADMIN_PASSWORD), Instance.getInstanceId());
		assertEquals(200, self.statusCode(), self.body());
		assertEquals("success", JSON.parseObject(self.body()).getString("status"), self.body());

		// both nodes: this one directly, the other through its /healthcheck/v1 with the settings' login
		JSONArray all = post("/eye/appHealthCheck", "{}").getJSONArray("data");
		// One result per registered node, and both must report "success".
		assertEquals(2, all.size(), all.toJSONString());
		all.forEach(r -> assertEquals("success", ((JSONObject) r).getString("status"), all.toJSONString()));
		// Filtering by appNames "other" leaves only the other node.
		JSONArray other = post("/eye/appHealthCheck", Collections.singletonMap("appNames", "other")).getJSONArray("data");
		assertEquals(1, other.size(), other.toJSONString());

		// Pausing returns true. The finally block resumes the node and expects false, so later
		// tests see it unpaused even when the check fails.
		assertTrue(post("/eye/loadForward", Collections.singletonMap("pause", true)).getBooleanValue("data"));
		try {
			JSONObject paused = JSON.parseObject(healthCheck(EyeTestSupport.ADMIN_PASSWORD, Instance.getInstanceId()).body());
			// While paused, this node's health check reports "warn" instead of "success".
			assertEquals("warn", paused.getString("status"), paused.toJSONString());
		} finally {
			assertFalse(post("/eye/loadForward", Collections.singletonMap("pause", false)).getBooleanValue("data"));
		}

		JSONArray names = EyeTestSupport.get("/eye/appNames").getJSONArray("data");
		assertTrue(names.contains("other") && names.contains("eyetest"), names.toJSONString());
		JSONObject health = EyeTestSupport.get("/eye/appHealthQuery").getJSONObject("data");
		assertTrue(health.getBooleanValue("canResponse"), health.toJSONString());
		assertFalse(health.getJSONArray("indicators").isEmpty(), health.toJSONString());
	}

	@Test
	void indicatorConfigIsSavedAndReadBack() throws Exception {
		JSONObject configs = EyeTestSupport.get("/eye/indicatorConfig").getJSONObject("data");
		assertFalse(configs.isEmpty(), "042's configurable indicators");
		// The config maps indicator names to their items. The first name in the map is used.
		String indicator = configs.keySet().iterator().next();
		// The enable item's value starts out true.
		assertEquals(true, configs.getJSONObject(indicator).getJSONObject("enable").get("value"));

		Map<String, Object> save = new HashMap<>();
		save.put("indicatorName", indicator);
		save.put("configItems", Collections.singletonMap("enable", false));
		post("/eye/indicatorConfig", save);
		configs = EyeTestSupport.get("/eye/indicatorConfig").getJSONObject("data");
		// Reading the configs again must give the saved false.
		assertEquals(false, configs.getJSONObject(indicator).getJSONObject("enable").get("value"), configs.toJSONString());
	}

	@Test
	void nodeExceptionsAreTheAlarmsOfTheRange() throws Exception {
		RecordInfo record = new RecordInfo();
		// A fixed id, so one row is written for this IP. It is an ALARM record that started an
		// hour ago and was last seen now.
		record.setId(9021777L);
		record.setAppName("other");
		record.setIp("10.9.8.7");
		record.setAlarmId(1L);
		record.setAlarmName("cpu");
		record.setLevel("1");
		record.setMetricName("cpu");
		record.setState(RecordState.ALARM);
		record.setAlarmMsg("cpu high");
		record.setStartTime(LocalDateTime.now().minusHours(1));
		record.setLastTime(LocalDateTime.now());
		AlarmRecordDbHelper.saveRecord(record);

		JSONArray nodes = post("/eye/nodeExceptionInfo", "{}").getJSONArray("data");
		// The node entry is matched by IP. A missing entry counts as 0, so the assertion fails
		// with the whole list.
		JSONObject node = nodes.stream().map(o -> (JSONObject) o).filter(o -> "10.9.8.7".equals(o.getString("ip"))).findFirst().orElse(null);
		assertEquals(1, node == null ? 0 : node.getIntValue("count"), nodes.toJSONString());
		// Without a dateTimeRange the details include the record just written.
		JSONArray details = post("/eye/exceptionDatails", Collections.singletonMap("ip", "10.9.8.7")).getJSONArray("data");
		assertEquals("cpu high", details.getJSONObject(0).getString("alarmMsg"), details.toJSONString());

		Map<String, Object> past = new HashMap<>();
		past.put("ip", "10.9.8.7");
		// A range in 2001 contains none of this record's times, so the details come back empty.
		past.put("dateTimeRange", new String[]{"2001-01-01 00:00:00", "2001-01-02 00:00:00"});
		assertTrue(post("/eye/exceptionDatails", past).getJSONArray("data").isEmpty());
	}

	@Test
	void fileServersAreListedWithTheirState() throws Exception {
		// The attachment server points at a route of this console and is reachable. The image
		// server points at a free port with nothing listening. The list keeps that order.
		System.setProperty("attachmentServer.url", EyeTestSupport.base() + "/eye/webPort");
		System.setProperty("imageServer.url", "http://127.0.0.1:" + EyeTestSupport.freePort() + "/image");
		JSONArray servers = EyeTestSupport.get("/eye/fileServerManager/server").getJSONArray("data");
		assertEquals(2, servers.size(), servers.toJSONString());
		assertTrue(servers.getJSONObject(0).getBooleanValue("available"), servers.toJSONString());
		assertFalse(servers.getJSONObject(1).getBooleanValue("available"), servers.toJSONString());
	}
}
