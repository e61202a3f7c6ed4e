/*
 * Prepares everything before the console starts, because its settings are system properties. A
 * local server on a free port answers three Zipkin API paths and gives 404 for the rest, and an ES
 * test server receives the spans written by ESReporter. The first test checks that the /eye/tc
 * routes forward path and query to that server and return its body. The second writes one span
 * synchronously and reads it back through /eye/trace/v2, first with tracing switched off and then
 * on.
 */
package kd.bos.eye.api.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.EyeTestSupport;
import kd.bos.government.reporter.ESReporter;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.trace.reporter.sword.SwordSpan;

/**
 * Trace: the Zipkin routes pass through to monitor.zipkin.url (here a small local HTTP
 * server), and /eye/trace/v2 reads the spans of 025's storage.
 */
class TraceTest {

    private static HttpServer zipkin;
    private static EsTestServer es;

    @BeforeAll
    static void start() throws Exception {
        zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            // /zipkin/spans echoes the raw query as its only array item, /api/v1/traces echoes it
            // in field q, and /api/v1/trace/abc returns one span. Any other path leaves body null,
            // which becomes a 404.
            String body = path.equals("/zipkin/spans") ? "[\"" + query + "\"]"
                    : path.equals("/api/v1/traces") ? "[[{\"traceId\":\"abc\",\"q\":\"" + query + "\"}]]"
                    : path.equals("/api/v1/trace/abc") ? "[{\"traceId\":\"abc\"}]" : null;
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        zipkin.start();
        System.setProperty("monitor.zipkin.url", "http://127.0.0.1:" + zipkin.getAddress().getPort());
        // Maps the console's spans route to /zipkin/spans on that server instead of the API's own
        // spans path.
        System.setProperty("monitor.zipkin.spansApi", "/zipkin/spans");
        es = EsTestServer.start();
        System.setProperty("gov.reporter.es.url", es.getUrl() + "/");
        // Storage writes are made synchronous, so a span reported in a test can be read right
        // after.
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
        EyeTestSupport.start();
    }

    @AfterAll
    static void stop() {
        zipkin.stop(0);
        es.stop();
    }

    @Test
    void zipkinRoutesPassThroughAndAnswerWhenZipkinFails() throws Exception {
        // The %20 sent by the test arrives at the server as +, so the console re-encodes the query
        // rather than passing it on raw.
        assertEquals("[\"serviceName=order+a\"]", get("/eye/tc/api/v1/spans?serviceName=order%20a").body());
        String traces = get("/eye/tc/api/v1/traces?serviceName=order&limit=10").body();
        assertEquals("serviceName=order&limit=10", JSON.parseArray(traces).getJSONArray(0).getJSONObject(0).getString("q"));
        assertEquals("abc", JSON.parseArray(get("/eye/tc/api/v1/trace/abc").body()).getJSONObject(0).getString("traceId"));
        // Zipkin's 404 is answered, not left hanging
        assertEquals(500, get("/eye/tc/api/v1/trace/missing").statusCode());
    }

    @Test
    void traceV2ReadsTheSpansOfTheStorage() throws Exception {
        long now = System.currentTimeMillis();
        // One span with traceId trace-v2, stamped now, is reported straight to storage.
        new ESReporter().reporter(new SwordSpan.Builder().traceId("trace-v2").id("1").serviceName("order").timestamp_millis(now).duration(7).build());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The window runs a minute either side of the span's time, in the date format the route
        // parses. It is URL-encoded because it holds a space and colons.
        String path = "/eye/trace/v2?traceId=trace-v2&startDate=" + URLEncoder.encode(format.format(new Date(now - 60_000)), "UTF-8")
                + "&endDate=" + URLEncoder.encode(format.format(new Date(now + 60_000)), "UTF-8");
        // With gov.trace.enable false the route answers with enable false in data instead of
        // spans.
        System.setProperty("gov.trace.enable", "false");
        assertEquals("false", EyeTestSupport.get(path).getJSONObject("data").getString("enable"));
        System.setProperty("gov.trace.enable", "true");
        JSONObject answer = EyeTestSupport.get(path);
        assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
        // Exactly one span matches: the one reported above.
        assertEquals(1, answer.getJSONObject("data").getIntValue("total"), answer.toJSONString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + path)));
    }
}
