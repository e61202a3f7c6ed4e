/*
 * Starts a local HTTP server that answers /graph/login like PMM does. It returns 200 with a
 * session cookie for user pmmuser and password pmm-pass, and 401 with no body for any other pair.
 * The test points the unified config at that server, calls /eye/pmmLogin as admin and expects the
 * cookie to be forwarded. It then changes the configured password and expects code 1.
 */
package kd.bos.eye.api.pmm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.EyeTestSupport;

/**
 * PMM login: the console signs in to PMM (a local stand-in of its /graph/login) with the user and
 * password of the unified config and hands PMM's session cookie to the browser.
 */
class PmmLoginTest {

	@BeforeAll
	static void start() throws Exception {
		EyeTestSupport.start();
	}

	@Test
	void signsInToPmmWithTheConfiguredAccount() throws Exception {
		HttpServer pmm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pmm.createContext("/graph/login", exchange -> {
			JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean ok = "pmmuser".equals(body.getString("user")) && "pmm-pass".equals(body.getString("password"));
			if (ok) {
				exchange.getResponseHeaders().add("Set-Cookie", "grafana_session=s1; Path=/");
			}
			// A length of -1 tells the JDK server that the response has no body.
			exchange.sendResponseHeaders(ok ? 200 : 401, -1);
			exchange.close();
		});
		pmm.start();
		try {
			// The URL is set after the server starts because it needs the chosen port.
			EyeTestSupport.setConfig("monitor.pmm.url", "http://127.0.0.1:" + pmm.getAddress().getPort());
			EyeTestSupport.setConfig("monitor.pmm.user", "pmmuser");
			EyeTestSupport.setConfig("monitor.pmm.password", "pmm-pass");
			HttpResponse<String> answer = EyeTestSupport.send(EyeTestSupport.admin(),
					HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/pmmLogin")));
			assertEquals(0, JSON.parseObject(answer.body()).getIntValue("code"), answer.body());
			// The Set-Cookie header reaches the caller unchanged, including its Path attribute.
			assertEquals("grafana_session=s1; Path=/", answer.headers().firstValue("Set-Cookie").orElse(null));

			EyeTestSupport.setConfig("monitor.pmm.password", "other");
			// With a wrong password the server answers 401, and the console reports code 1 in its
			// JSON.
			assertEquals(1, EyeTestSupport.get("/eye/pmmLogin").getIntValue("code"));
		} finally {
			pmm.stop(0);
		}
	}
}
