/*
 * Starts a local HTTP server as the user-log gateway before each test and points
 * SendLogConfig.KEY_URL at it. The tests then check that UserLog and UserLogUtils post the log
 * body with the client id and secret as query parameters and return the gateway's answer
 * unchanged. A gateway that cannot be reached must fail with a fixed message.
 */
package kd.bos.cloudplatformApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UserLogTest {

	private HttpServer gateway;
	private final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startGateway() throws Exception {
		// Port 0 lets the system pick a free port; the actual port is read back to build the URL.
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/kdcs/userlog/log/json", exchange -> {
			// Query and body go into one entry so that each assertion checks both. The handler
			// runs on the server's thread, which is why the list is copy-on-write.
			received.add(exchange.getRequestURI().getQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"errcode\":0,\"description\":\"ok\",\"data\":{\"count\":1}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		gateway.start();
		System.setProperty(SendLogConfig.KEY_URL,
				"http://127.0.0.1:" + gateway.getAddress().getPort() + "/kdcs/userlog/log/json");
	}

	@AfterEach
	void stopGateway() {
		gateway.stop(0);
		// Cleared so that later tests never read the URL of a stopped server.
		System.clearProperty(SendLogConfig.KEY_URL);
	}

	@Test
	void logIsPostedAndTheAnswerReturned() throws Exception {
		String result = new UserLog().UserBehaviorLog(7, "s3", "{\"op\":\"login\"}");
		assertEquals("{\"errcode\":0,\"description\":\"ok\",\"data\":{\"count\":1}}", result);
		assertEquals("client_id=7&client_secret=s3 {\"op\":\"login\"}", received.get(0));

		String raw = UserLogUtils.sendLog(8, "s4", "{\"op\":\"logout\"}");
		assertEquals("{\"errcode\":0,\"description\":\"ok\",\"data\":{\"count\":1}}", raw);
		assertEquals("client_id=8&client_secret=s4 {\"op\":\"logout\"}", received.get(1));
	}

	@Test
	void unreachableGatewayFails() {
		// Stopping the server first makes the connection fail, which the call reports as a
		// RuntimeException.
		gateway.stop(0);
		RuntimeException e = assertThrows(RuntimeException.class, () -> UserLogUtils.sendLog(8, "s4", "{}"));
		assertEquals("send user log fail", e.getMessage());
	}
}
