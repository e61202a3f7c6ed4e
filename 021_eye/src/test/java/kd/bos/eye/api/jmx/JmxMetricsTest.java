/*
 * Starts the console, registers a gauge that always reads 42, and records a second monitor node in
 * ZooKeeper that points at this same console under another instance id. The tests read a heap
 * MBean through the Jolokia route, check the chart definitions, and read the gauge from the JSON
 * metrics. They then check the Prometheus text: the node answer holds the gauge once, while the
 * cluster answer gathers it from both nodes and keeps a single TYPE line.
 */
package kd.bos.eye.api.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.metric.MetricSystem;
import kd.bos.zk.ZKFactory;

/**
 * JMX and metrics: JMX read through Jolokia, the chart definitions, the metric registry as
 * JSON, and Prometheus text of the node and of the cluster (one TYPE line per metric).
 */
class JmxMetricsTest {

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("redis.serversForSession", "127.0.0.1:6379");
		EyeTestSupport.start();
		MetricSystem.registerGauge("eyetest.node.gauge", () -> 42);
		// a second node: this console again, under another instance id
		String node = "{\"appName\":\"eyeapp\",\"showAppName\":\"eyeapp\",\"instanceId\":\"eyeapp-2\",\"ip\":\"127.0.0.1\",\"monitorPort\":\""
				+ URI.create(EyeTestSupport.base()).getPort() + "\"}";
		// monitorPort is this console's own port, so the cluster answer reaches this JVM through
		// this node as well as through the console's own node.
		ZKFactory.getZKClient(System.getProperty("configUrl")).create().creatingParentsIfNeeded()
				.forPath("/eyetest/runtime/monitor/nodes/eyeapp-2", node.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void jolokiaReadsAnMBean() throws Exception {
		// The path entry narrows the read to the used bytes of heap, which a running JVM keeps
		// above zero.
		JSONObject json = EyeTestSupport.post("/goldeye/jmxapi/", "{\"type\":\"read\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"HeapMemoryUsage\",\"path\":\"used\"}");
		assertEquals(200, json.getIntValue("status"), json.toJSONString());
		assertTrue(json.getLongValue("value") > 0);
	}

	@Test
	void chartsAreDefinedOnMBeans() throws Exception {
		JSONObject charts = EyeTestSupport.get("/goldeye/charts.json");
		assertEquals("java.lang:type=Memory", charts.getJSONArray("charts").getJSONObject(0).getJSONArray("series")
				.getJSONObject(0).getJSONObject("mbean").getString("mbean"));
		assertTrue(EyeTestSupport.get("/goldeye/connectcharts.json").getJSONArray("charts").size() >= 2);
	}

	@Test
	void metricsAreGivenAsJson() throws Exception {
		JSONObject json = EyeTestSupport.get("/eye/metrics");
		assertEquals(42, json.getJSONObject("data").getJSONObject("gauges").getIntValue("eyetest.node.gauge"));
	}

	@Test
	void prometheusTextOfTheNodeAndOfTheCluster() throws Exception {
		String node = text("/eye/prometheusmetrics");
		// Dots in the gauge name become underscores, and the TYPE line comes right before its
		// first sample.
		assertTrue(node.contains("# TYPE eyetest_node_gauge gauge\neyetest_node_gauge{"), node);
		assertTrue(node.contains("} 42\n"), node);

		String cluster = text("/eye/prometheus");
		assertEquals(1, count(cluster, "# TYPE eyetest_node_gauge gauge"), cluster);
		// Two samples, one per node, share one TYPE line.
		assertEquals(2, count(cluster, "eyetest_node_gauge{"), cluster);
	}

	private static String text(String path) throws Exception {
		HttpResponse<String> r = EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + path)));
		// A missing Content-Type counts as empty and fails the text/plain check.
		assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"), r.body());
		return r.body();
	}

	private static int count(String text, String part) {
		int n = 0;
		// Each search starts one past the last hit, so overlapping hits count too; for "aa" in
		// "aaa" the count is 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
