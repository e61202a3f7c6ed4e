/*
 * A local server answers every /api/v1/ request like the Prometheus HTTP API. query_range gets one
 * matrix series for instance n1 with two points, and any other path gets one vector value of 1.
 * Each decoded path and query is kept in QUERIES so the tests can check the PromQL the console
 * built. The list is shared by all tests and only grows, so the checks use anyMatch. The console
 * is started only after monitor.prometheus.url points at that server.
 */
package kd.bos.eye.api.unifiedmetrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.eye.EyeTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Unified metrics: the dictionaries, and queries turned into PromQL against a small local
 * Prometheus HTTP API (monitor.prometheus.url) and back into chart data.
 */
class UnifiedMetricsTest {

    private static HttpServer prometheus;
    /**
     * Copy-on-write because the server's handler thread adds entries while a test thread streams
     * over them.
     */
    private static final List<String> QUERIES = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        prometheus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        prometheus.createContext("/api/v1/", ex -> {
            // Decoded so the stored strings read as plain PromQL, e.g. instance="n1" rather than
            // its percent-encoded form.
            String query = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            QUERIES.add(ex.getRequestURI().getPath() + "?" + query);
            // The range points come later first, 1700000060 before 1700000000, so the answer only
            // comes out in time order if the console sorts them.
            String body = ex.getRequestURI().getPath().endsWith("query_range")
                    ? "{\"status\":\"success\",\"data\":{\"resultType\":\"matrix\",\"result\":[{\"metric\":{\"instance\":\"n1\"},"
                      + "\"values\":[[1700000060,\"2.5\"],[1700000000,\"1.25\"]]}]}}"
                    : "{\"status\":\"success\",\"data\":{\"resultType\":\"vector\",\"result\":[{\"metric\":{},\"value\":[1700000000,\"1\"]}]}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        prometheus.start();
        System.setProperty("monitor.prometheus.url", "http://127.0.0.1:" + prometheus.getAddress().getPort());
        EyeTestSupport.start();
    }

    @AfterAll
    static void stop() {
        if (prometheus != null) {
            prometheus.stop(0);
        }
    }

    @Test
    void dictionaries() throws Exception {
        JSONObject dictionary = EyeTestSupport.get("/eye/unifiedmetrics/graphDictionary").getJSONObject("data");
        assertTrue(dictionary.getJSONArray("units").size() > 0);
        JSONArray groups = EyeTestSupport.get("/eye/unifiedmetrics/metaMetrics").getJSONArray("data");
        assertTrue(groups.size() > 0, groups.toString());
        JSONObject info = EyeTestSupport.get("/eye/unifiedmetrics/metaMetricInfo?item=process_cpu_seconds_total").getJSONObject("data");
        assertEquals("seconds", info.getString("unit"));
        // An unknown item is answered with code -1 instead of a dictionary entry.
        assertEquals(-1, EyeTestSupport.get("/eye/unifiedmetrics/metaMetricInfo?item=nothing").getIntValue("code"));
    }

    @Test
    void rangeQuery() throws Exception {
        // job is given as an empty string, so the built query must leave that label out. The units
        // seconds to ms become the *1000 factor seen in the query.
        Map<String, Object> metric = Map.of("id", "cpu", "metric", "process_cpu_seconds_total", "valueType", "range",
                "func", "rate", "group", "instance", "params", Map.of("instance", "n1", "job", ""),
                "sourceUnit", "seconds", "targetUnit", "ms");
        JSONObject answer = EyeTestSupport.post("/eye/unifiedmetrics/queryMetrics",
                Map.of("start", 1700000000L, "end", 1700000060L, "metrics", List.of(metric)));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(0, answer.getIntValue("code"), answer.toString());
        // the template of "rate" filled in: group, labels (empty ones left out), interval, unit
        assertTrue(QUERIES.stream().anyMatch(q -> q.startsWith("/api/v1/query_range?query=sum by(instance) "
                + "(rate(process_cpu_seconds_total{instance=\"n1\",}[1m]))*1000&")), QUERIES.toString());
        // the x axis sorted by time, the series named from the dictionary with the target unit
        String legend = data.getJSONArray("legend").getString(0);
        assertEquals("CPU使用时间(ms){实例=n1}", legend);
        // The *1000 is applied inside PromQL, so the console does not scale the returned 1.25 and
        // 2.5 again. It orders them by time, 1700000000 first, and formats them with two decimals,
        // giving 2.50.
        assertEquals(List.of("1.25", "2.50"), data.getJSONObject("yData").getJSONArray(legend).toJavaList(String.class));
        assertEquals("cpu", data.getJSONObject("legendMap").getString(legend));
    }

    @Test
    void singleValue() throws Exception {
        // Without group, params or units the sum template gets an empty group and empty label
        // braces, which produces the double space in sum  (up{}).
        Map<String, Object> metric = Map.of("id", "up", "metric", "up", "valueType", "single", "func", "sum");
        JSONObject data = EyeTestSupport.post("/eye/unifiedmetrics/queryMetrics",
                Map.of("start", 1700000000L, "end", 1700003600L, "metrics", List.of(metric))).getJSONObject("data");
        // textValue is the value string of the single vector sample, 1.
        assertEquals("1", data.getString("textValue"));
        // A single value is queried at the end time, 1700003600, rather than over the range.
        assertTrue(QUERIES.stream().anyMatch(q -> q.startsWith("/api/v1/query?query=sum  (up{})&time=1700003600")), QUERIES.toString());
    }
}
