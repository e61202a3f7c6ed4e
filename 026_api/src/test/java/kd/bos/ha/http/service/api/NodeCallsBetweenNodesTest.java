/*
 * Starts a ZooKeeper test server and a search test server, launches a second node in a child JVM
 * with the shared settings as -D options, then starts the monitor and eye services in this JVM
 * with the same settings as system properties. The tests call each node's monitor URL directly and
 * this node's console, checking that a cluster pool query and a rolling restart reach both nodes.
 * The static peer process and console URL are set once in start and used by every test, and
 * stopPeer ends the child.
 */
package kd.bos.ha.http.service.api;

import static kd.bos.ha.http.service.api.GracefulRestartTest.await;
import static kd.bos.ha.http.service.api.GracefulRestartTest.freePort;
import static kd.bos.ha.http.service.api.GracefulRestartTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.service.EyeServerService;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.zk.ZKFactory;
import stubs.host.ContainerHost;

/**
 * The console's calls to other nodes: they go to the monitor address that each node
 * publishes (MONITOR_HTTP_PORT), where the node's console routes are mounted too. Two nodes of app
 * "svc" on this machine, each starting the micro-kernel layer's MonitorServerService and then
 * EyeServerService: svc-1 in this JVM, svc-2 in a JVM of its own (Peer). The test plays the
 * container host: once a node's restart was handed to ContainerHost, it registers that node anew.
 */
class NodeCallsBetweenNodesTest {

	/**
	 * Relative to the working directory; the child's merged output lands here and peerLog reads it
	 * back.
	 */
	private static final File PEER_LOG = new File("target/node-calls-peer.log");
	private static Process peer;
	private static String console;

	/** svc-2: its settings come as -D options. */
	public static final class Peer {
		public static void main(String[] args) {
			new MonitorServerService().start();
			new EyeServerService().start();
			System.out.println("peer started");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TestingServer zk = new TestingServer(true);
		// Both nodes share these settings: each entry becomes a -D option for the child and a
		// system property here.
		String[] settings = {"configUrl=" + zk.getConnectString(), "clusterName=calls", "appName=svc", "configAppName=svc", "lightweightdeploy=true",
				"redis.serversForCache=127.0.0.1:6379", "gov.reporter.es.url=" + EsTestServer.start().getUrl() + "/"};
		// The child runs with this JVM's java binary and classpath, and gets its own instance id
		// and freshly picked ports.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "-DinstanceId=svc-2",
				"-DMONITOR_HTTP_PORT=" + freePort(), "-DEYE_HTTP_PORT=" + freePort()));
		for (String setting : settings) {
			command.add("-D" + setting);
			// Splits at the first '=', so a value that itself contains '=' stays whole;
			// "clusterName=calls" gives key clusterName and value calls.
			System.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		command.add(Peer.class.getName());
		// Standard error is merged into standard output and both go to PEER_LOG, where the "peer
		// started" line and restart requests are looked for.
		peer = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(PEER_LOG).start();

		// This JVM's own node is svc-1; the child never sees these properties because it got its
		// own -D options.
		System.setProperty("instanceId", "svc-1");
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(freePort()));
		int eyePort = freePort();
		System.setProperty("EYE_HTTP_PORT", String.valueOf(eyePort));
		new MonitorServerService().start();
		new EyeServerService().start();
		// The console base URL is on this node's eye port under /monitor; post appends its paths
		// to it.
		console = "http://127.0.0.1:" + eyePort + "/monitor";
		// Tests run only once the child has printed its start line and the registry lists two
		// services.
		await(() -> peerLog().contains("peer started") && ServiceInfoFactory.get().getServiceList().size() == 2);
	}

	@AfterAll
	static void stopPeer() throws Exception {
		// destroy asks the child to stop; if it is still alive after 30 seconds it is killed.
		peer.destroy();
		if (!peer.waitFor(30, TimeUnit.SECONDS)) {
			peer.destroyForcibly();
		}
	}

	@Test
	void clusterThreadPoolQueryListsBothNodesPools() throws Exception {
		// A task is first submitted to pool "callspool" on each node through its own monitor URL,
		// so the pool exists on both before the cluster query.
		for (ServiceInfo node : ServiceInfoFactory.get().getServiceList()) {
			JSONObject task = JSON.parseObject(send(HttpRequest.newBuilder(URI.create(node.getMonitorUrl(false)
					+ "/monitor/eye/threadpool/taskTest?poolName=callspool&count=1&sleep=1"))).body());
			assertEquals(1, task.getJSONObject("data").getIntValue("submitted"), task.toJSONString());
		}
		// An empty ipPort asks for the pool across the cluster; the answer must carry pools of
		// both svc-1 and svc-2.
		JSONObject answer = post("/eye/threadpool/proxyGetThreadPool", "{\"threadPoolName\":\"callspool\",\"ipPort\":\"\"}");
		Set<String> instances = answer.getJSONObject("data").getJSONArray("pools").stream()
				.map(pool -> ((JSONObject) pool).getString("instanceId")).collect(Collectors.toSet());
		assertEquals(Set.of("svc-1", "svc-2"), instances, answer.toJSONString());
	}

	@Test
	void rollingRestartOneAtATimeReachesBothNodes() throws Exception {
		// the batches follow the node list
		List<String> order = ServiceInfoFactory.get().getServiceList().stream().map(ServiceInfo::getInstanceId)
				.collect(Collectors.toList());
		// parallelType 0 asks for one node per batch; code 0 in the answer is taken as accepted.
		JSONObject answer = post("/goldeye/gracefulRestart", "{\"action\":\"rollingRestart\",\"selectAppNames\":[\"svc\"],\"parallelType\":0}");
		assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
		await(() -> restarted(order.get(0)));
		// The second node must not be asked yet, since its batch waits until the first node
		// registers again.
		assertFalse(restarted(order.get(1)), "the second batch waits for the first node to be back");
		reRegister(order.get(0));
		await(() -> restarted(order.get(1)));
	}

	/** Whether the node's graceful restart reached its container host (the stand-in logs it). */
	private static boolean restarted(String instanceId) {
		// svc-1 runs in this JVM, so its restart shows in ContainerHost's records as an entry
		// starting "svc-1@"; svc-2's shows as a line in the child's log.
		return "svc-1".equals(instanceId) ? ContainerHost.getRestarts().stream().anyMatch(r -> r.startsWith("svc-1@"))
				: peerLog().contains("restart of instance " + instanceId + " requested");
	}

	/** The restarted node registers again: the same node, a new start time. */
	private static void reRegister(String instanceId) throws Exception {
		// Recreates the node's ephemeral znode under /calls/runtime/monitor/nodes (cluster
		// "calls") with startTimestamp one higher, so the registry sees the same node with a new
		// start.
		CuratorFramework zk = ZKFactory.getZKClient(System.getProperty("configUrl"));
		String nodes = "/calls/runtime/monitor/nodes";
		for (String child : zk.getChildren().forPath(nodes)) {
			JSONObject node = JSON.parseObject(new String(zk.getData().forPath(nodes + "/" + child), StandardCharsets.UTF_8));
			if (instanceId.equals(node.getString("instanceId"))) {
				zk.delete().forPath(nodes + "/" + child);
				node.put("startTimestamp", node.getLongValue("startTimestamp") + 1);
				zk.create().withMode(CreateMode.EPHEMERAL).forPath(nodes + "/" + child, node.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A POST to this node's console, as between nodes (the cluster's proxy header). */
	private static JSONObject post(String path, String json) throws Exception {
		return JSON.parseObject(send(HttpRequest.newBuilder(URI.create(console + path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json))).body());
	}

	private static String peerLog() {
		try {
			// ISO-8859-1 maps every byte to a character, so any log content decodes; a missing
			// file yields "" and await keeps polling.
			return new String(Files.readAllBytes(PEER_LOG.toPath()), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "";
		}
	}
}
