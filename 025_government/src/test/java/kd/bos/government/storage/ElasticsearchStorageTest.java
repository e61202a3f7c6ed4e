/*
 * Writes spans, metrics and extension rows through ESReporter into the test Elasticsearch, then
 * queries them back through the ELASTICSEARCH storage, so each test matches one write path to its
 * read path. The one-time setup turns on topology and API-call collection by system property and
 * registers an ESReporter as the ES reporter before any span is created. Data written directly by
 * ESReporter is read at once. Data from spans closed through Tracer is stored off the test thread,
 * so those tests poll with waitFor instead of reading once.
 */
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
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.Constant;
import kd.bos.government.GovTestEnv;
import kd.bos.government.StorageType;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.impl.elasticsearch.ExtensionElasticsearchClientFactory;
import kd.bos.instance.Instance;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyTagInject;

/**
 * Governance data through ESReporter into date-suffixed indexes, read back through the ES storage.
 */
class ElasticsearchStorageTest {

    private static String esUrl;
    /**
     * Instance fields: JUnit builds a new instance for each test method, so every test has its own
     * now and a window of one minute either side of it, and data stamped with now always falls
     * inside from..to.
     */
    private final long now = System.currentTimeMillis();
    private final Date from = new Date(now - 60_000);
    private final Date to = new Date(now + 60_000);

    @BeforeAll
    static void es() throws Exception {
        esUrl = GovTestEnv.es().getUrl();
        // Set before any span is created in these tests, so topology and API-call collection are
        // on from the first span.
        System.setProperty("gov.topology.enable", "true");
        System.setProperty("gov.apicall.enable", "true");
        // Registered as StorageReporterRegister's ES implementation, which the span-closing tests
        // rely on, since they never call ESReporter themselves.
        StorageReporterRegister.setEsImpl(new ESReporter());
    }

    @Test
    void spansAreReadBackFromTodaysIndexes() {
        // Reported directly on the test thread, and the count is read right after the call with no
        // polling.
        new ESReporter().reporter(new SwordSpan.Builder().traceId("trace-1").id("1").serviceName("order").timestamp_millis(now).duration(7).build());
        Map<String, String> byTrace = new HashMap<>();
        byTrace.put("traceId", "trace-1");
        // total is compared with 1L, so the storage answers it as a Long, not an Integer.
        assertEquals(1L, StorageFactory.getStorage(StorageType.ELASTICSEARCH).traceList(from, to, byTrace).get("total"));
        // a range longer than monitor.log.maxSearchRange (5 days) still reads its latest days
        assertEquals(1L, StorageFactory.getStorage(StorageType.ELASTICSEARCH).traceList(new Date(now - 7 * 86_400_000L), to, byTrace).get("total"));
    }

    /** The topology rows that 003's TopologyReporter makes of a closed span, by the called node's type. */
    @Test
    void topologyOfClosedSpansIsReadBack() throws Exception {
        // The tags are set inside the try block, before close, so they belong to the span that is
        // reported when the block ends.
        try (TraceSpan span = Tracer.create("WebRequest", "/api/order")) {
            TopologyTagInject.setWebTag(null, TopologyTagInject.getClient(null), "app1");
        }
        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        // Filtered to rows whose called node type is MService; waitFor keeps asking until the row
        // appears or 20 seconds pass.
        List<Map<String, Object>> topology = waitFor(() -> storage.queryTopology(from, to, "MService"));
        // srcService is the calling side and descService the called side, here this instance's own
        // app.
        assertEquals("User-web", topology.get(0).get("srcService"));
        assertEquals(Instance.getAppName(), topology.get(0).get("descService"));
        assertEquals(1L, topology.get(0).get("count"));
        // The only span was a web request to an MService, so filtering on component must find
        // nothing.
        assertTrue(storage.queryTopology(from, to, "component").isEmpty());
        // a range of other days reads no index of today
        assertTrue(storage.queryTopology(new Date(now - 3 * 86_400_000L), new Date(now - 2 * 86_400_000L), null).isEmpty());
    }

    /** The API calls that 003's APICallReporter makes of a closed span, in the range of their collection time. */
    @Test
    void apiCallsOfClosedSpansAreReadBack() throws Exception {
        try (TraceSpan span = Tracer.create("MserviceRequest", "save")) {
            // Tags an MService call of OrderService.save over dubbo; the stats and detail queries
            // address it as OrderService:save, service and method joined by a colon.
            APICallTagInject.setMserviceTag(null, "10.0.0.1", "10.0.0.2", "dubbo", "OrderService", "save", "mall", "inst-2");
        }
        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        // apiCallStats answers a map keyed by service:method; get picks the entry of the single
        // call made above.
        Map<String, Object> stats = waitFor(() -> storage.apiCallStats(from, to, "OrderService:save", "")).get("OrderService:save");
        assertEquals(1L, stats.get("count"));
        assertEquals(Instance.getAppName(), storage.apiCallDetail(from, to, "OrderService:save").get(0).get("appName"));
        // The window from two minutes to one minute before now lies wholly before the span's
        // collection time, so no stats may come back.
        assertTrue(storage.apiCallStats(new Date(now - 120_000), new Date(now - 60_000), "OrderService:save", "").isEmpty());
    }

    @Test
    void batchWritesMetricsAndExtensionDataToDatedIndexes() {
        Map<String, Object> metric = new HashMap<>();
        metric.put("name", "jvm.heap.used");
        metric.put("timestamp", now);
        // Anonymous extension record: getIndexPrefix chooses the family of dated indexes it is
        // written to, and data2map is the stored document.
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
        // One call carries both records, and each is read back from its own index family below.
        new ESReporter().reporter(new MetricsPoJo(metric), ext);

        Map<String, Object> query = new HashMap<>();
        query.put("from", from);
        query.put("to", to);
        query.put("name", "jvm.heap.used");
        assertEquals(1L, StorageFactory.getStorage(StorageType.ELASTICSEARCH).queryMetrics(query).get("total"));

        List<Map<String, String>> rows = new ArrayList<>();
        // The extension searcher must be registered before queryByScroll, which searches through
        // the registered ES implementation.
        StorageSearcherRegister.setEsImpl(ExtensionElasticsearchClientFactory.getStorageExtensionSearcher());
        // Scrolls the ext- indexes within the window at ten rows a batch, and the consumer adds
        // each batch to rows; one stored record gives exactly one row.
        StorageSearcherRegister.queryByScroll(new SearcherCondition().withFrom(from).withTo(to)
                .withIndexPre(Constant.CLUSTER_NAME + "-ext-").withBatch(10).withConsumer(rows::addAll));
        assertEquals(1, rows.size());
        assertEquals("v", rows.get(0).get("k"));
    }

    @Test
    void historyClearDeletesOnlyIndexesOlderThanTheKeptDays() throws Exception {
        // A span index name whose date suffix is long past, so it is older than any number of kept
        // days.
        String old = Constant.SWORD_SPAN_DATA + "2000-01-01";
        // Writing a document creates the index on the fly; put asserts the 201 Created answer.
        put(old + "/_doc/1", "{\"traceId\":\"old\"}");
        // Also creates today's span index, which must survive the clearing.
        new ESReporter().reporter(new SwordSpan.Builder().traceId("new").timestamp_millis(now).build());

        // Keeps one day: indexes with an older date suffix are deleted and today's stays.
        StorageFactory.getStorage(StorageType.ELASTICSEARCH).clearHistoryData(1);

        // _cat/indices lists every index as JSON; the checks only look for the names in the text,
        // which is also the assertion message.
        String indices = get("/_cat/indices?format=json");
        assertFalse(indices.contains(old), indices);
        assertTrue(indices.contains(Constant.SWORD_SPAN_DATA + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date())), indices);
    }

    /** The answer once it is not empty: 003's reporters store from their own threads. */
    private static <T> T waitFor(Supplier<T> query) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds; after that the last answer, even if empty, goes
        // back and the caller's assertion fails on it.
        long end = System.currentTimeMillis() + 20_000;
        T answer = query.get();
        // Only empty Maps and Lists count as not ready; any other type, or null, returns at once.
        while (((answer instanceof Map && ((Map<?, ?>) answer).isEmpty()) || (answer instanceof List && ((List<?>) answer).isEmpty()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            answer = query.get();
        }
        return answer;
    }

    private static void put(String path, String json) throws Exception {
        // The path is joined with a slash, so callers pass it without a leading one, unlike get.
        HttpURLConnection c = (HttpURLConnection) new URL(esUrl + "/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response code also sends the request; 201 means the document, and so the
        // index, was created.
        assertEquals(201, c.getResponseCode());
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(esUrl + path).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
