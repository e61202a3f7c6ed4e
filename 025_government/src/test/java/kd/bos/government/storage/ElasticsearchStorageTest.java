package kd.bos.government.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.Constant;
import kd.bos.government.GovTestEnv;
import kd.bos.government.StorageType;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.impl.elasticsearch.ExtensionElasticsearchClientFactory;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;

/**
 * Job 2: governance data through ESReporter into date-suffixed indexes, read back through the ES storage.
 */
class ElasticsearchStorageTest {

    private static String esUrl;
    private final long now = System.currentTimeMillis();
    private final Date from = new Date(now - 60_000);
    private final Date to = new Date(now + 60_000);

    @BeforeAll
    static void es() throws Exception {
        esUrl = GovTestEnv.es().getUrl();
    }

    @Test
    void spansTopologyAndApiCallsAreReadBackFromTodaysIndexes() {
        ESReporter reporter = new ESReporter();
        for (long duration : new long[]{2000L, 4000L}) {
            TopologyData t = new TopologyData();
            t.setSrcService("order");
            t.setDestService("stock");
            t.setType("rpc");
            t.setTimestamp(now);
            t.setDurationMicros(duration);
            reporter.reporter(t);
        }
        APICallData call = new APICallData();
        call.setSignature("kd.order.OrderService.save");
        call.setType("rpc");
        call.setAppName("mall");
        call.setStartTime(now);
        call.setDurationMicros(3000L);
        reporter.reporter(call);
        reporter.reporter(new SwordSpan.Builder().traceId("trace-1").id("1").serviceName("order").timestamp_millis(now).duration(7).build());

        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        List<Map<String, Object>> topology = storage.queryTopology(from, to, "rpc");
        assertEquals(1, topology.size());
        assertEquals("order", topology.get(0).get("srcService"));
        assertEquals("stock", topology.get(0).get("descService"));
        assertEquals(2L, topology.get(0).get("count"));
        assertEquals(3000.0, topology.get(0).get("avgDuration"));

        Map<String, Object> stats = storage.apiCallStats(from, to, "kd.order.OrderService.save", "rpc").get("kd.order.OrderService.save");
        assertEquals(1L, stats.get("count"));

        Map<String, String> byTrace = new HashMap<>();
        byTrace.put("traceId", "trace-1");
        Map<String, Object> traces = storage.traceList(from, to, byTrace);
        assertEquals(1L, traces.get("total"));
        // a range of other days reads no index of today
        assertTrue(storage.queryTopology(new Date(now - 3 * 86_400_000L), new Date(now - 2 * 86_400_000L), "rpc").isEmpty());
    }

    @Test
    void batchWritesMetricsAndExtensionDataToDatedIndexes() {
        Map<String, Object> metric = new HashMap<>();
        metric.put("name", "jvm.heap.used");
        metric.put("timestamp", now);
        ExtensionGovernPoJo ext = new ExtensionGovernPoJo() {
            @Override
            public String getIndexPrefix() {
                return Constant.CLUSTER_NAME + "-ext-";
            }

            @Override
            public Map<String, Object> data2map() {
                Map<String, Object> m = new HashMap<>();
                m.put("k", "v");
                return m;
            }
        };
        new ESReporter().reporter(new MetricsPoJo(metric), ext);

        Map<String, Object> query = new HashMap<>();
        query.put("from", from);
        query.put("to", to);
        query.put("name", "jvm.heap.used");
        assertEquals(1L, StorageFactory.getStorage(StorageType.ELASTICSEARCH).queryMetrics(query).get("total"));

        List<Map<String, String>> rows = new ArrayList<>();
        StorageSearcherRegister.setEsImpl(ExtensionElasticsearchClientFactory.getStorageExtensionSearcher());
        StorageSearcherRegister.queryByScroll(new SearcherCondition().withFrom(from).withTo(to)
                .withIndexPre(Constant.CLUSTER_NAME + "-ext-").withBatch(10).withConsumer(rows::addAll));
        assertEquals(1, rows.size());
        assertEquals("v", rows.get(0).get("k"));
    }

    @Test
    void historyClearDeletesOnlyIndexesOlderThanTheKeptDays() throws Exception {
        String old = Constant.SWORD_SPAN_DATA + "2000-01-01";
        put(old + "/_doc/1", "{\"traceId\":\"old\"}");
        new ESReporter().reporter(new SwordSpan.Builder().traceId("new").timestamp_millis(now).build());

        StorageFactory.getStorage(StorageType.ELASTICSEARCH).clearHistoryData(1);

        String indices = get("/_cat/indices?format=json");
        assertFalse(indices.contains(old), indices);
        assertTrue(indices.contains(Constant.SWORD_SPAN_DATA + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date())), indices);
    }

    private static void put(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(esUrl + "/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(201, c.getResponseCode());
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(esUrl + path).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
