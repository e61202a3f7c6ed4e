/*
 * Starts a non-web Spring Boot context whose simple discovery lists two local JDK HttpServer nodes
 * under service id kdsvc, with the LoadBalancer cache off. The test drives the Feign clients that
 * context builds. Each Node records every request as a Call and answers by path: handshake
 * headers, a serialized error with status 500 for /fail, or its name plus the echoed body. Tests
 * check the recorded requests through last(), and ThreadTruck is cleared after each test.
 */
package kd.bos.mservice.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;
import kd.bos.mservice.rpc.feign.configuration.FeignDefaultClientConfiguration;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The client side of RPC over Feign: Feign clients of a Spring Boot context with this part's
 * client configuration, interceptor and error decoder, calling two nodes (JDK HTTP servers that
 * answer like the server side) that Spring Cloud LoadBalancer finds through the simple discovery
 * client. Node A refuses the handshake, node B takes calls.
 */
class FeignClientSideTest {

	static {
		// read once when the interceptor class loads: the context path of the nodes
		System.setProperty("feign.client.context.path", "ierp");
	}

	static Node nodeA;
	static Node nodeB;
	static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws IOException {
		// The status also decides the name: REFUSE gives A, any other B, so a response shows which
		// node answered.
		nodeA = new Node("REFUSE");
		nodeB = new Node("NORMAL");
		// NONE starts no web server in the context itself; both instances share the service id
		// kdsvc, so the load balancer chooses between A and B.
		context = new SpringApplicationBuilder(App.class).web(org.springframework.boot.WebApplicationType.NONE)
				.properties("spring.cloud.discovery.client.simple.instances.kdsvc[0].uri=http://127.0.0.1:" + nodeA.port(),
						"spring.cloud.discovery.client.simple.instances.kdsvc[1].uri=http://127.0.0.1:" + nodeB.port(),
						"spring.cloud.loadbalancer.cache.enabled=false")
				.run();
	}

	@AfterAll
	static void stop() {
		context.close();
		// stop(0) closes each server without waiting for open exchanges.
		nodeA.server.stop(0);
		nodeB.server.stop(0);
	}

	@AfterEach
	void clearThread() {
		// Values put on the thread with ThreadTruck in one test must not reach the next.
		ThreadTruck.clear();
	}

	@Test
	void callsGoToTheNodeThatTakesThemWithTheirHeaders() {
		Plain plain = context.getBean(Plain.class);
		// Every answer must come from B: whenever A is picked, its handshake refuses and the
		// client picks again.
		for (int i = 0; i < 4; i++) {
			assertEquals("B:hi" + i, plain.echo("hi" + i));
		}
		// allMatch is also true on an empty list, so this holds too if A was never picked.
		assertTrue(nodeA.calls.stream().allMatch(c -> c.path.equals("/ierp/health/handShake")), "the refusing node gets no call");
		Call echo = nodeB.last("/ierp/echo");
		// bizTag is the header BizHeads provides as a ThridHeadProvider.
		assertEquals("biz", echo.headers.getFirst("bizTag"));

		// Without a codec type set on the thread, the dispatch call carries codecType javaobj and,
		// unlike echo, no bizTag.
		plain.dispatch("x");
		Call dispatch = nodeB.last("/ierp/kdDispatchServiceFeign");
		assertEquals("javaobj", dispatch.headers.getFirst("codecType"));
		assertNull(dispatch.headers.getFirst("bizTag"));
		// Setting the request codec type changes the codecType header of the next dispatch to
		// hessian.
		RegisterAppNameUtils.setRequestCodecType("hessian");
		plain.dispatch("y");
		assertEquals("hessian", nodeB.last("/ierp/kdDispatchServiceFeign").headers.getFirst("codecType"));
	}

	@Test
	void getCallsOfATianShuClientGoToTheConverterAsPost() throws IOException {
		// The converter request's body should be this commonRpcParam in the default kd binary
		// serialization, and the entry should be gone from ThreadTruck afterwards.
		ThreadTruck.put("commonRpcParam", new CommonRpcParam());
		assertEquals("B:", context.getBean(Converter.class).hello("kd"));
		Call call = nodeB.last("/ierp/kdConverterServiceRequest");
		// The GET with name=kd arrives as a POST with no query string, and the original path is
		// sent in the originalUri header.
		assertEquals("POST", call.method);
		assertNull(call.query);
		assertEquals("/api/hello", call.headers.getFirst("originalUri"));
		assertInstanceOf(CommonRpcParam.class, KServiceSerializationFactory.getDefaultBinarySerializer()
				.deserialize(new ByteArrayInputStream(call.body), null));
		assertNull(ThreadTruck.get("commonRpcParam"));
	}

	@Test
	void serverErrorsComeBackAsRpcServerExceptions() {
		Plain plain = context.getBean(Plain.class);
		// error is what the node serializes into the /fail body with status 500. A plain string,
		// an RpcServerException and another exception all come back as RpcServerException, and the
		// last one keeps the thrown exception as its cause.
		nodeB.error = "boom";
		assertEquals("boom", assertThrows(RpcException.RpcServerException.class, plain::fail).getMessage());
		nodeB.error = new RpcException.RpcServerException("bad");
		assertEquals("bad", assertThrows(RpcException.RpcServerException.class, plain::fail).getMessage());
		nodeB.error = new IllegalStateException("worse");
		assertInstanceOf(IllegalStateException.class, assertThrows(RpcException.RpcServerException.class, plain::fail).getCause());
	}

	@Test
	void noNodeToTakeACallEndsAsServiceUnavailable() {
		// nosvc has no instances, so the call fails as service unavailable with a message naming
		// the Feign method key Missing#echo(String).
		RpcException e = assertThrows(RpcException.RpcServiceUnavailableException.class,
				() -> context.getBean(Missing.class).echo("x"));
		assertTrue(e.getMessage().contains("Missing#echo(String)"), e.getMessage());

		// With B refusing too, every pick is refused; after three picks the 503 surfaces as
		// RpcServiceUnavailableException. The finally restores NORMAL so later tests still reach
		// B.
		nodeB.status = "REFUSE";
		try {
			assertThrows(RpcException.RpcServiceUnavailableException.class, () -> context.getBean(Plain.class).echo("x"));
		} finally {
			nodeB.status = "NORMAL";
		}
	}

	/**
	 * Only these three clients are created, with the client configuration under test imported.
	 */
	@EnableAutoConfiguration
	@EnableFeignClients(clients = { Plain.class, Converter.class, Missing.class })
	@Import(FeignDefaultClientConfiguration.class)
	static class App {
	}

	/**
	 * path /ierp matches the context path set in the static block, so handshakes and calls share
	 * the /ierp prefix the nodes check.
	 */
	@FeignClient(name = "kdsvc", path = "/ierp")
	interface Plain {
		@PostMapping("/echo")
		String echo(@RequestBody String text);

		@PostMapping("/kdDispatchServiceFeign")
		String dispatch(@RequestBody String text);

		@PostMapping("/fail")
		String fail();
	}

	/**
	 * The same service as Plain under its own contextId, which Spring needs to register a second
	 * client for kdsvc.
	 */
	@EnableTianShuInvoke
	@FeignClient(name = "kdsvc", contextId = "converter", path = "/ierp")
	interface Converter {
		@GetMapping("/api/hello")
		String hello(@RequestParam("name") String name);
	}

	/**
	 * No discovery instance is configured for nosvc.
	 */
	@FeignClient(name = "nosvc")
	interface Missing {
		@PostMapping("/echo")
		String echo(@RequestBody String text);
	}

	/**
	 * Public and static with the implicit public no-arg constructor, as ServiceLoader needs in
	 * order to instantiate it.
	 */
	public static class BizHeads implements ThridHeadProvider {
		@Override
		public Map<String, String> customHeaders() {
			return Collections.singletonMap("bizTag", "biz");
		}
	}

	static class Call {
		String method;
		String path;
		String query;
		Headers headers;
		byte[] body;
	}

	/** A node as the server side answers: handshake status headers, errors in the kd serialization. */
	static class Node {
		final HttpServer server;
		/**
		 * CopyOnWriteArrayList because the server's thread adds calls while the test thread reads
		 * them.
		 */
		final List<Call> calls = new CopyOnWriteArrayList<>();
		final String name;
		/**
		 * volatile because tests change status and error while the server's thread reads them.
		 */
		volatile String status;
		volatile Object error;

		Node(String status) throws IOException {
			this.status = status;
			this.name = "REFUSE".equals(status) ? "A" : "B";
			// Port 0 takes a free port, and port() reads the one chosen.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this::handle);
			server.start();
		}

		int port() {
			return server.getAddress().getPort();
		}

		Call last(String path) {
			// Searches newest first, so the latest call to the path wins; when none matches, the
			// AssertionError names the path.
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (calls.get(i).path.equals(path)) {
					return calls.get(i);
				}
			}
			throw new AssertionError("no call to " + path);
		}

		private void handle(HttpExchange exchange) throws IOException {
			Call call = new Call();
			call.method = exchange.getRequestMethod();
			call.path = exchange.getRequestURI().getPath();
			call.query = exchange.getRequestURI().getQuery();
			call.headers = exchange.getRequestHeaders();
			// The body is read in full before answering, since the converter test deserializes it
			// later.
			call.body = exchange.getRequestBody().readAllBytes();
			calls.add(call);
			byte[] out;
			int code = 200;
			if (call.path.equals("/ierp/health/handShake")) {
				exchange.getResponseHeaders().add("HandShakeStatus", status);
				// Echoes the client's code header, without which the handshake client would take
				// this node as refusing.
				exchange.getResponseHeaders().add("code", call.headers.getFirst("code"));
				out = new byte[0];
			} else if (call.path.endsWith("/fail")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				KServiceSerializationFactory.getDefaultBinarySerializer().serialize(error, bytes);
				exchange.getResponseHeaders().add("Content-Type", "application/xx-kd-serialization; charset=UTF-8");
				out = bytes.toByteArray();
				code = 500;
			} else {
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
				// Only /echo returns the body; other paths answer the name and a colon alone, e.g.
				// "B:" for dispatch and the converter.
				String echo = call.path.endsWith("/echo") ? new String(call.body, StandardCharsets.UTF_8) : "";
				out = (name + ":" + echo).getBytes(StandardCharsets.UTF_8);
			}
			// -1 tells HttpServer there is no body, since a length of 0 would mean a chunked body
			// of unknown length.
			exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		}
	}
}
