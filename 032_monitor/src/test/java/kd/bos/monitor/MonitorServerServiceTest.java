/*
 * Starts an embedded ZooKeeper and the monitor service once for the whole class, configured only
 * through system properties, then calls its HTTP endpoints with HttpURLConnection. Registration
 * happens asynchronously, so setup and several tests poll up to 100 times at 100 ms until the node
 * shows up. The shared release latch keeps one test's request thread parked until every test has
 * finished. Requests that carry the proxy header reach the inner /monitor0 pages, and the thread
 * dump answers 403 without it. get treats HTTP 202 as the only success.
 */
package kd.bos.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.thread.SetThreadName;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

/**
 * The monitor service as the micro-kernel layer starts it: its HTTP server with the installed
 * handlers, the node in ZooKeeper (embedded) and alive in Redis (the light node's in-process fake).
 */
class MonitorServerServiceTest {

	/**
	 * Holds the scheme, node ip and monitor port, set in start; every request path is appended to
	 * it.
	 */
	private static String base;
	private static String ip;
	/**
	 * Stays closed until all tests finish, so the thread parked on it is still WAITING whenever a
	 * thread dump is taken.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);

	@BeforeAll
	static void start(@TempDir java.nio.file.Path dir) throws Exception {
		int zkPort = freePort();
		// The embedded ZooKeeper takes its port and data directory from these properties, so they
		// are set before main is called.
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		System.setProperty("embed.zookeeper.dataDir", dir.toString());
		EmbedZookeeperService.main(new String[0]);
		// configUrl points at that ZooKeeper under /kd, and with clusterName mon this gives the
		// /kd/mon/runtime/monitor/nodes path checked by the tests.
		System.setProperty("configUrl", "127.0.0.1:" + zkPort + "/kd");
		System.setProperty("clusterName", "mon");
		System.setProperty("appName", "app1");
		System.setProperty("configAppName", "app1");
		System.setProperty("instanceId", "node-1");
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		// A second free port, for the monitor's own HTTP server.
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(freePort()));
		// A marker value that the proxy test expects to find on the node's system properties page.
		System.setProperty("monitor.test.marker", "seen-through-proxy");
		MonitorServerService service = new MonitorServerService();
		service.start();
		assertTrue(service.isStarted());
		ip = MonitorConfig.getNodeInfo().getIp();
		// The address of the started server, built from the ip the node registered with rather
		// than from a fixed host.
		base = "http://" + ip + ":" + MonitorConfig.getMonitorPort();
		// the node is in ZooKeeper before 036's node list is first read: that read loads it
		for (int i = 0; i < 100 && ZKFactory.getZKClient(System.getProperty("configUrl"))
				.checkExists().forPath("/kd/mon/runtime/monitor/nodes/node-1(" + ip + ")") == null; i++) {
			// The wait gives up after 100 tries of 100 ms, about ten seconds, and ends early once
			// the node path exists.
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void release() {
		// Opens the latch after the last test, so the parked request thread can end.
		release.countDown();
	}

	@Test
	void registersTheNodeInZooKeeperAndKeepsItAliveInRedis() throws Exception {
		String nodes = "/kd/mon/runtime/monitor/nodes";
		// Waits until service info can map the ip to an instance, up to ten seconds.
		for (int i = 0; i < 100 && ServiceInfoFactory.get().getInstanceIdByIp(ip) == null; i++) {
			Thread.sleep(100);
		}
		// Exactly one node is registered, named instanceId(ip).
		assertEquals(List.of("node-1(" + ip + ")"), ZKFactory.getZKClient(System.getProperty("configUrl")).getChildren().forPath(nodes));
		assertEquals("node-1", ServiceInfoFactory.get().getInstanceIdByIp(ip));
		assertEquals("app1", ServiceInfoFactory.get().getAppNameByIp(ip));
		// Liveness is checked up to 50 times at 100 ms; node-2 was never started and so must
		// report not alive.
		for (int i = 0; i < 50 && !LivingServiceUtils.isInstanceAlive("node-1"); i++) {
			Thread.sleep(100);
		}
		assertTrue(LivingServiceUtils.isInstanceAlive("node-1"));
		assertFalse(LivingServiceUtils.isInstanceAlive("node-2"));
	}

	@Test
	void installMountsTheNodeListAndTheInnerPagesOnlyForTheProxy() throws Exception {
		awaitRegistered();
		// Without the proxy header, /monitor answers with a JSON list of nodes.
		List<?> list = JSONUtils.cast(get("/monitor", false), List.class);
		assertEquals("node-1", ((Map<?, ?>) list.get(0)).get("instanceId"));
		// Without the proxy header, the inner page is refused.
		assertEquals(403, status("/monitor0/threaddump", false));
		// With the header, the dump includes the main thread.
		assertTrue(get("/monitor0/threaddump", true).contains("\"main\""));
		// the JMX API answers reads under its restrictions (/bos-monitor/jmx/jolokia-restrictions.xml)
		assertTrue(post("/monitor0/jmxapi/", "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"Uptime\"}").contains("\"status\":200"));
		// The exec is refused inside the JSON body with status 403, while the HTTP call itself
		// must succeed, or getInputStream would throw.
		assertTrue(post("/monitor0/jmxapi/", "{\"type\":\"exec\",\"mbean\":\"java.lang:type=Memory\",\"operation\":\"gc\"}").contains("\"status\":403"));
	}

	@Test
	void installMountsTheHandlersOnJettyThroughTheExtension() throws Exception {
		awaitRegistered();
		// Port 0 lets Jetty pick a free port, which is read back from the first connector.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		jetty.setHandler(context);
		MonitorInstaller.install(context);
		jetty.start();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/monitor/classic").openConnection();
			// The same handlers, mounted on another server through install, answer the classic
			// page with 202 and list node-1.
			assertEquals(202, conn.getResponseCode());
			try (InputStream in = conn.getInputStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<td valign=top >node-1</td>"));
			}
		} finally {
			jetty.stop();
		}
	}

	@Test
	void classicHomeListsTheNodesWithTheirProxiedActions() throws Exception {
		awaitRegistered();
		String page = get("/monitor/classic", false);
		assertTrue(page.contains("appName:app1"));
		assertTrue(page.contains("<td valign=top >node-1</td>"));
		// URL-encoded, as the link appears after proxy?url= on the page.
		String threadDump = URLEncoder.encode(base + "/monitor0/threaddump", "UTF-8");
		assertTrue(page.contains("proxy?url=" + threadDump));
		// a guest doesn't get the data source action (monitor.guest.exclude.action's default)
		assertFalse(page.contains(URLEncoder.encode(base + "/monitor0/datasource", "UTF-8")));
		assertTrue(page.contains("/monitor/classic/../tc/traces/"));
	}

	@Test
	void proxyForwardsToTheNodeWithTheClusterHeader() throws Exception {
		// The system properties page reached through proxy0 shows the marker set in start, which
		// proves the request reached the node.
		String url = URLEncoder.encode(base + "/monitor0/systemproperties", "UTF-8");
		assertTrue(get("/monitor/proxy0?url=" + url, false).contains("seen-through-proxy"));
		// Through the proxy, /monitor on the node returns this page, and the test below expects
		// the same page for a target that is not a node.
		assertTrue(get("/monitor/proxy0?url=" + URLEncoder.encode(base + "/monitor", "UTF-8"), false).contains("What do you want to do?"));
		// an address that is no registered node is not a target
		String other = URLEncoder.encode("http://127.0.0.1:" + MonitorConfig.getMonitorPort() + "/monitor0/systemproperties", "UTF-8");
		assertTrue(get("/monitor/proxy0?url=" + other, false).contains("What do you want to do?"));
	}

	@Test
	void threadDumpShowsTheTraceOfARequestThread() throws Exception {
		long start = System.currentTimeMillis();
		CountDownLatch named = new CountDownLatch(1);
		// The thread carries trace id t123 and then parks on release, so it is still WAITING when
		// the dump is taken.
		Thread t = new Thread(() -> {
			SetThreadName.setTraceId("t123");
			named.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "RpcRequest-7");
		// As a daemon, the thread cannot keep the JVM alive if the latch is never opened.
		t.setDaemon(true);
		t.start();
		// Waits until the trace id is set, then sleeps 20 ms so the reported duration is at least
		// 20.
		named.await();
		Thread.sleep(20);
		// Filters the node's dump by trace id, app name and ip, and needs the proxy header.
		Map<?, ?> dump = JSONUtils.cast(get("/monitor/newthreaddumpproxy?traceId=t123&appname=app1&ip=" + ip, true), Map.class);
		List<?> threads = (List<?>) dump.get("threadDumpInfoList");
		assertEquals(1, threads.size());
		Map<?, ?> thread = (Map<?, ?>) threads.get(0);
		assertEquals("RpcRequest-7", thread.get("showThreadName"));
		assertEquals("t123", thread.get("traceId"));
		assertEquals("app1", thread.get("appName"));
		assertTrue(Long.parseLong((String) thread.get("duration")) >= 20);
		Map<?, ?> waiting = (Map<?, ?>) ((Map<?, ?>) dump.get("threadDumpStatisticMap")).get("WAITING");
		// The WAITING statistics count the thread under RpcRequest, its name without the -7
		// suffix.
		assertEquals(1, ((Map<?, ?>) waiting.get("subStatisticMap")).get("RpcRequest"));
		// the cluster page gathers the same from every node
		awaitRegistered();
		// The cluster endpoint works without the header, but needs the node registered first.
		List<?> cluster = JSONUtils.cast(get("/monitor/newthreaddump?traceId=t123", false), List.class);
		assertEquals(1, ((List<?>) ((Map<?, ?>) cluster.get(0)).get("threadDumpInfoList")).size());
	}

	/**
	 * Polls like setup does, so tests that need the node list do not depend on the order in which
	 * they run.
	 */
	private static void awaitRegistered() throws InterruptedException {
		for (int i = 0; i < 100 && ServiceInfoFactory.get().getInstanceIdByIp(ip) == null; i++) {
			Thread.sleep(100);
		}
	}

	private static int status(String path, boolean proxyHeader) throws IOException {
		return open(path, proxyHeader).getResponseCode();
	}

	private static String get(String path, boolean proxyHeader) throws IOException {
		HttpURLConnection conn = open(path, proxyHeader);
		// 202 is the status the monitor uses for success, so any other code fails here before the
		// body is read.
		assertEquals(202, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * No status assertion is made here; an error status makes getInputStream throw IOException.
	 */
	private static String post(String path, String json) throws IOException {
		HttpURLConnection conn = open(path, false);
		conn.setDoOutput(true);
		conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection open(String path, boolean proxyHeader) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		// The header must be set before the first call that reads the response, because the
		// connection is only opened then.
		if (proxyHeader) {
			conn.setRequestProperty(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		}
		return conn;
	}

	/**
	 * Binds port 0 to get a port the OS reports as free, then releases it for the caller to use.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
