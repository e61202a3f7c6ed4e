/*
 * Test helper shared by all node tests. start boots this JVM's node, startNodeA launches a second
 * node as a child process, and status, relay and freePort probe them. startNodeA reads configUrl
 * and the Elasticsearch url from system properties that start leaves behind. It also uses a
 * DiscoveryClient from context, which Started fills in once this node has started. start must
 * therefore run first, with Started named in context.listener.classes.
 */
package kd.bos.service.bootstrap.springboot;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

import kd.bos.extension.ExtensionFactory;
import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.msgjet.channel.Channel;
import kd.bos.stubs.es.EsTestServer;

/**
 * Starts a Spring Boot node in this JVM as the program does (BootServer), with an embedded
 * ZooKeeper, the light-weight node's Redis and MQ fakes and an Elasticsearch for the console, on
 * free ports.
 */
final class SpringbootNodes {

	/**
	 * volatile, so any thread that reads it sees the context once Started has set it.
	 */
	static volatile ApplicationContext context;

	/**
	 * Named by context.listener.classes: hands over the application context of this JVM's node.
	 */
	static class Started implements ApplicationListener<ApplicationStartedEvent> {
		@Override
		public void onApplicationEvent(ApplicationStartedEvent event) {
			context = event.getApplicationContext();
		}
	}

	static int start(Path dir, String webServerType) throws Exception {
		int zkPort = freePort();
		int webPort = freePort();
		// ZooKeeper is started before the node, because the node's configUrl points at this port.
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		EmbedZookeeperService.main(null);
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("mq.server", "type=fakemq");
		System.setProperty("configAppName", "mservice,web");
		System.setProperty("webmserviceinone", "true");
		// The web application and resource paths both point at the temp directory, and the action
		// config file lives inside it.
		System.setProperty("JETTY_WEBRES_PATH", dir.toString());
		System.setProperty("JETTY_WEBAPP_PATH", dir.toString());
		System.setProperty("ActionConfigFile", dir.resolve("actionconfig.xml").toString());
		// The monitor also gets a free port, and node A gets a port of its own, so the two nodes
		// on one machine do not collide.
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(freePort()));
		// The Elasticsearch url is kept as a system property so that startNodeA can hand the same
		// url to node A.
		System.setProperty("gov.reporter.es.url", EsTestServer.start().getUrl());
		// the settings given to Spring Boot, which the run listener copies into system properties
		new SpringbootServer().start(new String[] { "--configUrl=127.0.0.1:" + zkPort, "--clusterName=boot",
				"--appName=bootnode", "--webserver.port=" + webPort, "--webserver.type=" + webServerType,
				"--mservice.booter.type=springboot", "--mservice.assembly.type=springboot" });
		// The web port that the test classes build their URLs from.
		return webPort;
	}

	/**
	 * Starts node A of cluster "boot" (app "nodea") in a JVM of its own with the README's command, on
	 * this JVM's ZooKeeper and Elasticsearch, with the further settings given; returns once this
	 * JVM's node (started with Started) discovers it under the Feign name of the service.
	 */
	static Process startNodeA(Path dir, File log, String service, String... settings) throws Exception {
		// The child JVM uses this JVM's java binary, class path and add-opens flags, with
		// SpringbootApplicationServer as its main class. -D properties come before the class name
		// and the Spring settings after it.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/sun.reflect.annotation=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DJETTY_WEBAPP_PATH=" + dir, "-DJETTY_WEBRES_PATH=" + dir, "-DActionConfigFile=" + dir.resolve("actionconfig.xml"),
				"-Dlightweightdeploy=true", "-Dmq.server=type=fakemq", "-DMONITOR_HTTP_PORT=" + freePort(),
				SpringbootApplicationServer.class.getName(),
				"--mservice.booter.type=springboot", "--mservice.assembly.type=springboot",
				"--configUrl=" + System.getProperty("configUrl"), "--clusterName=boot", "--appName=nodea", "--instanceId=nodea",
				"--configAppName=mservice,web", "--webmserviceinone=true",
				"--gov.reporter.es.url=" + System.getProperty("gov.reporter.es.url")));
		// Caller-specific settings are appended after the common ones.
		command.addAll(List.of(settings));
		// stderr is merged into stdout and both go to the log file, so no pipe buffer has to be
		// drained by this JVM.
		Process node = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// context must already be set by Started; if start has not run, context is null and this
		// line throws NullPointerException.
		DiscoveryClient discovery = context.getBean(DiscoveryClient.class);
		// nanoTime is used for the deadline because it does not jump with the wall clock.
		long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		while (discovery.getInstances(service).isEmpty()) {
			// Gives up as soon as the child exits, without waiting out the minute, or once the
			// minute has passed.
			if (!node.isAlive() || System.nanoTime() > deadline) {
				throw new IllegalStateException("node A did not register, see " + log);
			}
			// Polls every 500 ms, which is at most about 120 checks within the one-minute
			// deadline.
			Thread.sleep(500);
		}
		return node;
	}

	/**
	 * Asks the process to end, waits up to 60 seconds, then kills it. A null process, as when
	 * startNodes failed before launching node A, is ignored.
	 */
	static void stop(Process node) throws InterruptedException {
		if (node != null) {
			node.destroy();
			if (!node.waitFor(60, TimeUnit.SECONDS)) {
				node.destroyForcibly().waitFor();
			}
		}
	}

	static int status(String url) throws IOException {
		// getResponseCode returns 4xx and 5xx codes instead of throwing, which is what lets
		// callers compare against 503.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/**
	 * Opens the websocket, sends a message on the msgjet channel and returns what the socket got.
	 */
	static String relay(String wsUrl, String message) throws Exception {
		// The listener's thread fills this queue and the calling thread polls it.
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(wsUrl), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				got.add(data.toString());
				// Requests the next message. The WebSocket API delivers only as many messages as
				// have been requested, and the default onOpen requests just the first.
				webSocket.request(1);
				// Returning null marks the data as processed at once.
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		// the server side may join the watchers just after the handshake: send until one arrives
		String text = null;
		// At most 50 tries of 200 ms each, about 10 seconds in all. text stays null if nothing
		// arrives, and the caller's assertion then fails.
		for (int i = 0; i < 50 && text == null; i++) {
			// Sends on the fakemq channel extension, the MQ type that start configures through
			// mq.server.
			ExtensionFactory.getExtensionFacotry(Channel.class).getExtension("fakemq").send(message);
			text = got.poll(200, TimeUnit.MILLISECONDS);
		}
		// abort closes the socket at once, without a closing handshake.
		ws.abort();
		return text;
	}

	static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port, and try-with-resources closes the
		// socket so the port is free when returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
