package kd.bos.service.bootstrap.springboot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	static int start(Path dir, String webServerType) throws Exception {
		int zkPort = freePort();
		int webPort = freePort();
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		EmbedZookeeperService.main(null);
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("mq.server", "type=fakemq");
		System.setProperty("configAppName", "mservice,web");
		System.setProperty("webmserviceinone", "true");
		System.setProperty("JETTY_WEBRES_PATH", dir.toString());
		System.setProperty("JETTY_WEBAPP_PATH", dir.toString());
		System.setProperty("ActionConfigFile", dir.resolve("actionconfig.xml").toString());
		System.setProperty("MONITOR_HTTP_PORT", String.valueOf(freePort()));
		System.setProperty("gov.reporter.es.url", EsTestServer.start().getUrl());
		// the settings given to Spring Boot, which the run listener copies into system properties
		new SpringbootServer().start(new String[] { "--configUrl=127.0.0.1:" + zkPort, "--clusterName=boot",
				"--appName=bootnode", "--webserver.port=" + webPort, "--webserver.type=" + webServerType,
				"--mservice.booter.type=springboot", "--mservice.assembly.type=springboot" });
		return webPort;
	}

	static int status(String url) throws IOException {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/**
	 * Opens the websocket, sends a message on the msgjet channel and returns what the socket got.
	 */
	static String relay(String wsUrl, String message) throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(wsUrl), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				got.add(data.toString());
				webSocket.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		// the server side may join the watchers just after the handshake: send until one arrives
		String text = null;
		for (int i = 0; i < 50 && text == null; i++) {
			ExtensionFactory.getExtensionFacotry(Channel.class).getExtension("fakemq").send(message);
			text = got.poll(200, TimeUnit.MILLISECONDS);
		}
		ws.abort();
		return text;
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
