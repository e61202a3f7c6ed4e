/*
 * Runs the console of node web-1 against a test ZooKeeper and three small HTTP servers that each
 * wrap a GracefulRestartHandler, all registered under the cluster's node path so the registry
 * lists four instances. The tests post restart requests to the console, then watch which peer
 * ports are hit and how many restarts the container host has recorded. After each expected restart
 * they re-register that instance with a new node, and only that lets the next batch start. One
 * test goes through the monitor page route, the other through the external API and its status
 * codes.
 */
package kd.bos.ha.http.service.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;
import stubs.host.ContainerHost;

/**
 * The console (EyeServerService, the restart routes mounted from META-INF/services)
 * of node web-1 of app "web"; app "svc" runs on two peers and "web" on a third, each a
 * GracefulRestartHandler on its own port, registered in ZooKeeper as the monitor registers nodes.
 * The test plays the container host: once a peer's stop reached the host stand-in, it registers
 * that instance anew, as a restarted container does.
 */
class GracefulRestartTest {

	/**
	 * Node path of cluster rt, matching the clusterName set below; the registry reads the
	 * instances from here.
	 */
	private static final String NODES = "/rt/runtime/monitor/nodes/";
	private static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Ports of the peers whose restart route was called, in call order; copy-on-write because
	 * handler threads add to it while the test reads.
	 */
	private static final List<Integer> hits = new CopyOnWriteArrayList<>();
	private static String base;
	private static int svc1;
	private static int svc2;
	private static int web2;

	@BeforeAll
	static void start() throws Exception {
		// In-process ZooKeeper on a free port; configUrl points the console and the test's own
		// clients at it.
		TestingServer zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", "rt");
		System.setProperty("appName", "web");
		System.setProperty("instanceId", "web-1");
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		System.setProperty("gov.reporter.es.url", EsTestServer.start().getUrl() + "/");
		int eyePort = freePort();
		System.setProperty("EYE_HTTP_PORT", String.valueOf(eyePort));
		new EyeServerService().start();
		base = "http://127.0.0.1:" + eyePort + "/monitor";
		svc1 = peer();
		svc2 = peer();
		web2 = peer();
		// web-1 is this console's own node at the console's port; the other three are the peer
		// servers.
		register("web", "web-1", eyePort, true);
		register("web", "web-2", web2, true);
		register("svc", "svc-1", svc1, false);
		register("svc", "svc-2", svc2, false);
		// Setup waits until the registry has seen all four nodes, and fails otherwise.
		await(() -> ServiceInfoFactory.get().getServiceList().size() == 4);
	}

	@Test
	void monitorPageRestartsTheBatchesOneAfterTheOther() throws Exception {
		// Counts are taken as offsets because both tests share one host record and one hit list
		// and may run in either order.
		int restarts = ContainerHost.getRestarts().size();
		JSONObject answer = post("/goldeye/gracefulRestart", "{\"action\":\"rollingRestart\",\"selectAppNames\":[\"svc\"],\"parallelType\":0}");
		// The monitor page route answers code 0 when it accepts, unlike the external API's HTTP
		// 200.
		assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
		await(() -> ContainerHost.getRestarts().size() == restarts + 1);
		int first = hits.get(hits.size() - 1);
		// The app stays marked in ZooKeeper while its first batch is outstanding.
		assertTrue(ServiceStatusManage.getScrollRestartingServers().contains("svc"));
		// a second request for an app under restart starts nothing
		post("/goldeye/gracefulRestart", "{\"action\":\"rollingRestart\",\"selectAppNames\":[\"svc\"],\"parallelType\":2}");
		Thread.sleep(1500);
		// After 1.5 s there is still only one restart: the first instance has not re-registered,
		// so the batch wait holds back the second.
		assertEquals(restarts + 1, ContainerHost.getRestarts().size(), "the second batch waits for the first");
		// A new registration on the hit port is the restarted instance the batch wait is looking
		// for.
		reRegister(first);
		await(() -> ContainerHost.getRestarts().size() == restarts + 2);
		int second = hits.get(hits.size() - 1);
		// One at a time: the second hit must be the other svc peer.
		assertEquals(first == svc1 ? svc2 : svc1, second);
		reRegister(second);
		// The mark goes away once the last batch is back.
		await(() -> ServiceStatusManage.getScrollRestartingServers().isEmpty());

		// web includes this console's own node, and the request is refused with code -1 and a
		// message about the web nodes.
		JSONObject web = post("/goldeye/gracefulRestart", "{\"action\":\"rollingRestart\",\"selectAppNames\":[\"web\"]}");
		assertEquals(-1, web.getIntValue("code"));
		assertTrue(web.getString("msg").contains("web节点"), web.getString("msg"));
	}

	@Test
	void externalApiRestartsTheOtherAppsThenTheWebNodes() throws Exception {
		String path = "/api/external/scrollRestart";
		// The external route accepts only POST, so GET answers 405.
		assertEquals(405, send(HttpRequest.newBuilder(URI.create(base + path)).GET()).statusCode());
		// A body without scrollRestartForm answers 422.
		assertEquals(422, send(request(path, "{}")).statusCode());

		int restarts = ContainerHost.getRestarts().size();
		int hit = hits.size();
		// parallelType 2 restarts all instances of an app at once; "gone" is not a registered app.
		HttpResponse<String> answer = send(request(path, "{\"scrollRestartForm\":{\"selectAppNames\":[\"web\",\"svc\",\"gone\"],\"parallelType\":2}}"));
		assertEquals(200, answer.statusCode(), answer.body());
		// The unknown app is named in the message while the known apps still go ahead.
		assertTrue(answer.body().contains("But gone, does not exist"), answer.body());
		// all of svc at once, web not before svc is back
		await(() -> ContainerHost.getRestarts().size() == restarts + 2);
		// Both svc peers were the first two hits, in either order.
		assertEquals(Set.of(svc1, svc2), Set.copyOf(hits.subList(hit, hit + 2)));
		Thread.sleep(1500);
		// No web hit yet: web waits until svc is back.
		assertEquals(hit + 2, hits.size());
		reRegister(svc1);
		reRegister(svc2);
		// then the other web node, and this node last
		await(() -> ContainerHost.getRestarts().size() == restarts + 4);
		// The other web node is restarted before this one.
		assertEquals(web2, hits.get(hit + 2));
		// The fourth restart is this node's own, recognised by its instance id prefix.
		assertTrue(ContainerHost.getRestarts().get(restarts + 3).startsWith("web-1@"));
	}

	/** A node of the app: GracefulRestartHandler at the monitor's route, on its own port. */
	private static int peer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = server.getAddress().getPort();
		GracefulRestartHandler handler = new GracefulRestartHandler();
		// The port is recorded before handling, so a hit counts even when handling fails.
		server.createContext("/monitor/goldeye/gracefulRestart", exchange -> {
			hits.add(port);
			handler.handle(exchange);
		});
		server.start();
		return port;
	}

	private static void register(String app, String instanceId, int port, boolean web) throws Exception {
		ServiceInfo info = new ServiceInfo();
		info.setAppName(app);
		info.setInstanceId(instanceId);
		info.setIp("127.0.0.1");
		info.setMonitorPort(String.valueOf(port));
		info.setWebNode(web);
		CuratorFramework zk = ZKFactory.getZKClient(System.getProperty("configUrl"));
		// Ephemeral node under NODES holding the ServiceInfo as JSON, which the registry reads
		// back as an instance.
		zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
				.forPath(NODES + instanceId, JSONUtils.toString(info).getBytes(StandardCharsets.UTF_8));
	}

	/** The container host starts the instance of that port again: a new node, a new start time. */
	private static void reRegister(int port) throws Exception {
		ServiceInfo old = ServiceInfoFactory.get().getServiceList().stream()
				.filter(s -> s.getMonitorPort().equals(String.valueOf(port))).findFirst().orElseThrow();
		// The old node is deleted and a new one created after a short pause, so the registry sees
		// a separate registration of the same instance id.
		ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(NODES + old.getInstanceId());
		Thread.sleep(5);
		register(old.getAppName(), old.getInstanceId(), port, old.isWebNode());
	}

	private static JSONObject post(String path, String json) throws Exception {
		return JSON.parseObject(send(request(path, json)).body());
	}

	/** A POST between nodes: with the cluster's proxy header instead of a session. */
	private static HttpRequest.Builder request(String path, String json) {
		return HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json));
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// Every request carries the proxy header, which the console accepts in place of a session.
		request.header(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 polls of 100 ms, about 30 seconds, then one last check that fails the test if
		// the condition still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static int freePort() throws Exception {
		// Binding port 0 yields a free port, and the socket is released on return so the caller
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
