/*
 * Brings up Redis, accounts, RabbitMQ and the console, then checks the speed test two ways. The
 * console returns JSON rows, one per component in a fixed order. The monitor server returns an
 * HTML page in which each component's cell is followed by a time in ms. The second test starts its
 * own MonitorServerService on a free port, so appName and the port are set before it starts.
 */
package kd.bos.eye.api.speedtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.redis.RedisFactory;

/**
 * /eye/speedtest (console) and /monitor0/speedtest (monitor page) time this node's Redis,
 * ZooKeeper, database (pooled and through the KSQL driver) and RabbitMQ, each registered through
 * META-INF/services; the management centre, which no setting names here, is shown failed.
 */
class SpeedTestTest {

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		TestServers.accounts();
		TestServers.rabbit();
		TestServers.console();
		// A client for REDIS_URL is created and closed before any test; the Redis row's url is
		// later expected to equal that same value.
		RedisFactory.getJedisClient(System.getenv("REDIS_URL")).close();
	}

	@Test
	void consoleTimesEachComponent() throws Exception {
		JSONObject answer = JSON.parseObject(TestServers.eyeGet("/eye/speedtest"));
		assertEquals(0, answer.getIntValue("code"), answer.toString());
		JSONArray rows = answer.getJSONArray("data");
		List<String> subjects = rows.stream().map(r -> ((JSONObject) r).getString("subject")).collect(Collectors.toList());
		assertEquals(List.of("Redis", "Zookeeper", "DbConnection", "DbConnection", "MC", "Mq"), subjects, answer.toString());
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			// The MC row carries no time ("-") and an exception in its text; every other row needs
			// a time such as 12ms and a status from 1 to 3.
			if ("MC".equals(row.getString("subject"))) {
				assertEquals("-", row.getString("elapsedTime"));
				assertTrue(row.getString("desc").contains("exception"), row.toString());
			} else {
				assertTrue(row.getString("elapsedTime").matches("\\d+ms"), row.toString());
				assertTrue(row.getIntValue("status") >= 1 && row.getIntValue("status") <= 3, row.toString());
			}
		}
		assertEquals(System.getenv("REDIS_URL"), rows.getJSONObject(0).getString("url"));
		// Index 5 is the Mq row; its url starts with the key mq.server followed by the RabbitMQ
		// host.
		assertTrue(rows.getJSONObject(5).getString("url").startsWith("MqServerKey:mq.server," + System.getenv("RABBITMQ_HOST")), answer.toString());
	}

	@Test
	void monitorPageTimesEachComponent() throws Exception {
		System.setProperty("appName", "app1");
		System.setProperty("configAppName", "app1");
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(TestServers.freePort()));
		new MonitorServerService().start();
		// The page is fetched from this node's own monitor address and port.
		String base = "http://" + MonitorConfig.getNodeInfo().getIp() + ":" + MonitorConfig.getMonitorPort();
		// begintest=true is sent together with the proxy header pair.
		String page = TestServers.proxyGet(base, "/monitor0/speedtest?begintest=true", ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		String ms = "</td><td>\\d+ms</td>";
		for (String row : new String[] { System.getenv("REDIS_URL"), "zookeeper:" + TestServers.zk().getConnectString(),
				"postgresql://.*?", "MqServerKey:mq.server,/" + System.getenv("RABBITMQ_HOST") + ":5672", "BroadcastTest" }) {
			// (?s) lets .* run across the page's line breaks.
			assertTrue(page.matches("(?s).*<td>" + row + ms + ".*"), row + " in " + page);
		}
	}
}
