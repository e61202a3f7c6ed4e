package kd.bos.trace.reporter;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.Wait;

/** gov.trace.reporter.type=zipkin: closed spans are posted to the collector the setting names. */
class ZipkinReporterTest {

	private static HttpServer collector;
	private static final List<String> bodies = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startCollector() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back to build the URL.
		collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		collector.createContext("/api/v1/spans", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 202 with length -1 sends a response with no body.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		collector.start();
		System.setProperty("gov.trace.enable", "true");
		System.setProperty("gov.trace.reporter.type", "zipkin");
		System.setProperty("trace.reporter.zipkin.url",
				"http://127.0.0.1:" + collector.getAddress().getPort() + "/api/v1/spans");
	}

	@AfterAll
	static void stopCollector() {
		collector.stop(0);
	}

	@Test
	void closedSpanReachesTheZipkinCollector() throws Exception {
		assertTrue(InnerSpanReporterFactory.getSpanReporter() instanceof ZipkinInnerSpanReporter);
		String traceId;
		try (TraceSpan span = Tracer.create("RpcRequest", "zipkin-job", true)) {
			span.addTag("sql", "select 1", true);
			traceId = span.getInnerSpan().traceIdString();
		}
		// Posting is asynchronous, so bodies are polled for up to 15 seconds for one naming the
		// span.
		assertTrue(Wait.until(() -> bodies.stream().anyMatch(b -> b.contains("zipkin-job")), 15_000), "no span posted");
		String body = bodies.stream().filter(b -> b.contains("zipkin-job")).findFirst().get();
		assertTrue(body.contains(traceId), body);
		// The forced sql tag travels in the posted body.
		assertTrue(body.contains("select 1"), body);
	}
}
