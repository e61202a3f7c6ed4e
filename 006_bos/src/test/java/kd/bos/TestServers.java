/*
 * Test helpers that set system properties to point the node at real or in-process servers. zk()
 * and console() each start their server lazily, once per JVM, under a class lock. console() calls
 * zk() first so that configUrl and the cluster name are set before the console starts. The redis,
 * accounts and rabbit helpers skip the calling test through an assumption when their environment
 * variable is missing. Otherwise they only write settings, so they must run before the code that
 * reads them.
 */
package kd.bos;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.curator.test.TestingServer;

import kd.bos.eye.EyeServerMain;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.stubs.es.EsTestServer;

/**
 * Points the node's settings at this machine's servers, named by the environment: Redis
 * (REDIS_URL), the PostgreSQL of account a1 of tenant t1, route sys (KSQL_PG_*), RabbitMQ
 * (RABBITMQ_HOST, with guest/guest, AMQP 5672 and the management API on 15672). A test whose server
 * is not named is skipped. The console (EyeServerMain) runs once per test JVM on ZooKeeper
 * (curator-test) as configUrl, with the Elasticsearch stand-in as its storage, and is called as another node of the cluster calls it: with the
 * cluster's proxy header.
 */
public final class TestServers {

	private static final HttpClient http = HttpClient.newHttpClient();
	private static TestingServer zk;
	private static String console;

	/** ZooKeeper as configUrl, cluster bostest (set before anything reads the cluster name). */
	public static synchronized TestingServer zk() throws Exception {
		// Started only on the first call; later calls return the same server.
		if (zk == null) {
			zk = new TestingServer(true);
			System.setProperty("configUrl", zk.getConnectString());
			System.setProperty("clusterName", "bostest");
		}
		return zk;
	}

	/** Starts the console once; its base URL, http://127.0.0.1:port/monitor. */
	public static synchronized String console() throws Exception {
		if (console == null) {
			zk();
			// The free port is found first and then handed to the console through EYE_HTTP_PORT.
			int port = freePort();
			System.setProperty("EYE_HTTP_PORT", String.valueOf(port));
			// the console's monitor storage: the in-process Elasticsearch stand-in
			System.setProperty("gov.reporter.es.url", EsTestServer.start().getUrl() + "/");
			EyeServerMain.start();
			console = "http://127.0.0.1:" + port + "/monitor";
		}
		return console;
	}

	/** GET base + path with the cluster's proxy header; the answer's body. */
	public static String proxyGet(String base, String path, String headerKey, String headerValue) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header(headerKey, headerValue).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	/** GET a console path (e.g. "/eye/speedtest") as another node does. */
	public static String eyeGet(String path) throws Exception {
		return proxyGet(console(), path, EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return so the console can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private TestServers() {
	}

	public static void redis() {
		// assumeTrue aborts the test as skipped, not failed.
		assumeTrue(System.getenv("REDIS_URL") != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", System.getenv("REDIS_URL"));
	}

	public static void accounts() {
		assumeTrue(System.getenv("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		URI u = URI.create(System.getenv("KSQL_PG_URL").substring(5));
		System.setProperty("mc.accounts", "t1:a1:acct1");
		// An unset KSQL_PG_USER or KSQL_PG_PASSWORD is written as the text null.
		System.setProperty("mc.dbinstances", "{\"a1\":[{\"routeKey\":\"sys\",\"dbtype\":\"1\",\"dbip\":\"" + u.getHost()
				+ "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\"" + u.getPath().substring(1) + "\",\"dbuser\":\""
				+ System.getenv("KSQL_PG_USER") + "\",\"dbpassword\":\"" + System.getenv("KSQL_PG_PASSWORD") + "\"}]}");
	}

	/** mq.server: the RabbitMQ of RABBITMQ_HOST, vhost "/". */
	public static void rabbit() {
		assumeTrue(System.getenv("RABBITMQ_HOST") != null, "RABBITMQ_HOST is not set");
		// The settings are newline-separated key=value lines.
		System.setProperty("mq.server", "type=rabbitmq\nhost=" + System.getenv("RABBITMQ_HOST")
				+ "\nport=5672\nuser=guest\npassword=guest\nvhost=/\nwebport=15672");
	}
}
