/*
 * Starts the console with a one-second metrics reporter interval and the sys route, then exercises
 * the dashboard routes. The CRUD test chains ids from one call to the next: widget id into a
 * dashboard, dashboard id into an owner relation, and each delete is tried while the item is still
 * in use. The metric tests either write documents straight into today's Elasticsearch metrics
 * index over HTTP or wait for the node's own reporter, polling queryMetrics until data shows.
 * Session and DTX tests seed the cache or PostgreSQL and then search the HTML text the console
 * answers with.
 */
package kd.bos.eye.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.sql.Connection;
import java.sql.Statement;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.reporter.ESReporter;
import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatusManger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboards: widgets and dashboards saved, linked, listed and deleted through the routes;
 * the dashboard metrics read from Elasticsearch (GC table), the DTX overview and the online
 * session counts.
 */
class DashboardTest {

    @BeforeAll
    static void start() throws Exception {
        // the node's own metric samples every second
        System.setProperty("metrics.reporter.elasticsearch.interval", "1");
        // route sys: the DTX overview reads it
        EyeTestSupport.useSysRoute();
        EyeTestSupport.start();
    }

    @Test
    void widgetsAndDashboards() throws Exception {
        // A unique title makes the keyword query return only this run's widget, so exactly one is
        // expected.
        String title = "dash-widget-" + System.nanoTime();
        Map<String, Object> widget = new HashMap<>();
        widget.put("title", title);
        widget.put("metrics", "kd.metrics.jvm.gc.fullgc");
        widget.put("chartType", "table");
        // code 0 means the save succeeded.
        assertEquals(0, EyeTestSupport.post("/eye/dashboard/saveWidgets", widget).getIntValue("code"));
        // the same title again is refused
        JSONObject dup = EyeTestSupport.post("/eye/dashboard/saveWidgets", widget);
        // The refused save still answers with data, flagged with isDuplicateWidget "true".
        assertEquals("true", dup.getJSONObject("data").getString("isDuplicateWidget"));

        JSONArray widgets = EyeTestSupport.post("/eye/dashboard/queryWidgets", Map.of("keyword", title)).getJSONArray("data");
        assertEquals(1, widgets.size());
        String widgetId = widgets.getJSONObject(0).getString("id");

        String dashTitle = "dash-board-" + System.nanoTime();
        Map<String, Object> dashboard = new HashMap<>();
        dashboard.put("title", dashTitle);
        // widgets takes the widget id as a string; layout is an empty JSON array.
        dashboard.put("widgets", widgetId);
        dashboard.put("layout", "[]");
        assertEquals(0, EyeTestSupport.post("/eye/dashboard/saveDashboard", dashboard).getIntValue("code"));
        // This route takes keyWord, not the keyword of queryWidgets.
        JSONArray boards = EyeTestSupport.post("/eye/dashboard/queryDashboard", Map.of("keyWord", dashTitle)).getJSONArray("data");
        assertEquals(1, boards.size());
        String boardId = boards.getJSONObject(0).getString("id");

        // a widget on a dashboard stays
        JSONObject del = EyeTestSupport.post("/eye/dashboard/deleteWidgets", Map.of("id", widgetId));
        // isUsed "true" means the widget was not deleted, because the dashboard saved above refers
        // to it.
        assertEquals("true", del.getJSONObject("data").getString("isUsed"));

        String owner = "owner-" + System.nanoTime();
        // type 1 links the owner to the dashboard; type 0 below removes the link.
        assertEquals(0, EyeTestSupport.post("/eye/dashboard/editRelation", Map.of("owner", owner, "dashboardId", boardId, "type", 1)).getIntValue("code"));
        JSONArray mine = EyeTestSupport.post("/eye/dashboard/queryRelation", Map.of("owner", owner)).getJSONArray("data");
        assertEquals(boardId, mine.getJSONObject(0).getString("id"));
        // a linked dashboard stays; unlinked it is deleted
        assertEquals("true", EyeTestSupport.post("/eye/dashboard/deleteDashboard", Map.of("id", boardId)).getJSONObject("data").getString("isUsed"));
        EyeTestSupport.post("/eye/dashboard/editRelation", Map.of("owner", owner, "dashboardId", boardId, "type", 0));
        assertEquals("false", EyeTestSupport.post("/eye/dashboard/deleteDashboard", Map.of("id", boardId)).getJSONObject("data").getString("isUsed"));
        // After the unlinked delete the title finds nothing.
        assertTrue(EyeTestSupport.post("/eye/dashboard/queryDashboard", Map.of("keyWord", dashTitle)).getJSONArray("data").isEmpty());
    }

    @Test
    void seededOnFirstConfiguration() throws Exception {
        // DashboardHelper fills the empty tables from scripts/ once the monitor DB is configured
        JSONArray seeded = null;
        // Polls up to 20 times, 500 ms apart (about 10 s), until the seeded widget appears; the
        // loop always runs once, so seeded is never null afterwards.
        for (int i = 0; i < 20 && (seeded == null || seeded.isEmpty()); i++) {
            seeded = EyeTestSupport.post("/eye/dashboard/queryWidgets", Map.of("id", "widget_fullgc")).getJSONArray("data");
            Thread.sleep(500);
        }
        assertEquals("kd.metrics.jvm.gc.fullgc", seeded.getJSONObject(0).getString("metrics"));
        JSONArray home = EyeTestSupport.post("/eye/dashboard/queryDashboard", Map.of("home", "1")).getJSONArray("data");
        // The home list (home "1") must contain the seeded dashboard_jvm.
        assertTrue(home.stream().anyMatch(d -> "dashboard_jvm".equals(((JSONObject) d).getString("id"))), home.toString());
    }

    @Test
    void everyConfiguredMetricHasItsExtension() throws Exception {
        // Every metric name the route lists must be registered as a Dubbo SPI extension of
        // IMetricsData under that name.
        JSONArray metrics = EyeTestSupport.get("/eye/dashboard/metrics").getJSONArray("data");
        assertTrue(metrics.size() > 0);
        ExtensionLoader<IMetricsData> loader = ExtensionLoader.getExtensionLoader(IMetricsData.class);
        for (int i = 0; i < metrics.size(); i++) {
            String name = metrics.getJSONObject(i).getString("metrics");
            assertTrue(loader.hasExtension(name), name);
        }
    }

    @Test
    void fullGcTableFromMetrics() throws Exception {
        // The index is the lower-cased cluster name plus "-metrics-" and today's local date in
        // yyyy-MM-dd form.
        String index = Instance.getClusterName().toLowerCase() + "-metrics-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        long now = System.currentTimeMillis();
        // Two samples of one instance, 60 s and 30 s ago, whose GC count and time are cumulative
        // counters; fixed ids overwrite them on a rerun.
        index(index, "1", Map.of("instanceId", "dashapp-node-1", "appName", "dashapp", "timestamp", now - 60_000,
                "kd.metrics.jvm.gc.PS-MarkSweep.count", 9, "kd.metrics.jvm.gc.PS-MarkSweep.time", 100));
        index(index, "2", Map.of("instanceId", "dashapp-node-1", "appName", "dashapp", "timestamp", now - 30_000,
                "kd.metrics.jvm.gc.PS-MarkSweep.count", 12, "kd.metrics.jvm.gc.PS-MarkSweep.time", 300));

        // The route takes ISO times in UTC; the five-minute window covers both samples.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Map<String, Object> query = new HashMap<>();
        query.put("metrics", "kd.metrics.jvm.gc.fullgc");
        query.put("startTime", utc.format(new Date(now - 300_000)));
        query.put("endTime", utc.format(new Date(now)));
        query.put("extensionParameter", Map.of("appName", "dashapp"));
        JSONObject answer = EyeTestSupport.post("/eye/dashboard/queryMetrics", query);
        // Row "1" of yData is the table row for dashapp; its cells 2, 3 and 4 hold count, total
        // time and time per collection as HTML.
        JSONArray row = answer.getJSONObject("data").getJSONObject("yData").getJSONArray("1");
        // 3 collections in the window (12 - 9); the time is cumulative too: 300 - 100 = 200 ms, 66 ms each
        assertTrue(row.getString(2).contains(">3<"), answer.toString());
        assertTrue(row.getString(3).contains("200毫秒"), answer.toString());
        assertTrue(row.getString(4).contains("66毫秒"), answer.toString());
    }

    /** The heap widget reads the samples that the node's own metric reporter stores. */
    @Test
    void heapUsageFromTheNodesOwnMetricSamples() throws Exception {
        // Installs ESReporter as the storage reporter; getMetricRegistry is called only for its
        // effect, because its result is not used.
        StorageReporterRegister.setEsImpl(new ESReporter());
        MetricSystem.getMetricRegistry();
        Map<String, Object> query = Map.of("metrics", "kd.metrics.jvm.memory.heap.usage", "extensionParameter",
                Map.of("appName", Instance.getAppName(), "instanceId", Instance.getInstanceId()));
        JSONObject data = null;
        // Up to 100 polls 200 ms apart (about 20 s) while the answer has no text yet, since
        // samples are reported every second.
        for (int i = 0; i < 100 && (data == null || data.getString("text") == null); i++) {
            Thread.sleep(200);
            data = EyeTestSupport.post("/eye/dashboard/queryMetrics", query).getJSONObject("data");
        }
        // The text is a whole-number heap percentage above 0, and the unit names one instance.
        assertTrue(Integer.parseInt(data.getString("text")) > 0, data.toString());
        assertEquals("%(1个实例)", data.getString("unit"));
    }

    /** The node-health widget reads the node's level, which the node registers as a gauge. */
    @Test
    void nodeHealthFromTheNodesOwnMetricSamples() throws Exception {
        StorageReporterRegister.setEsImpl(new ESReporter());
        // Setting the level to BUSY makes the node-health gauge read 40, as the next line asserts.
        MserviceStatusManger.setNodeHealthLevel(HealthLevel.BUSY);
        assertEquals(40, MetricSystem.getMetricRegistry().getGauges().get("kd.metrics.mservice.nodehealth").getValue());
        Map<String, Object> query = Map.of("metrics", "kd.metrics.mservice.nodehealth", "extensionParameter",
                Map.of("appName", Instance.getAppName(), "instanceId", Instance.getInstanceId()));
        JSONArray row = null;
        // Polls while row "1" of yData is still missing, up to about 20 s.
        for (int i = 0; i < 100 && row == null; i++) {
            Thread.sleep(200);
            row = EyeTestSupport.post("/eye/dashboard/queryMetrics", query).getJSONObject("data").getJSONObject("yData").getJSONArray("1");
        }
        // Cell 1 must name this instance, and cell 2 must show the busy label styled red.
        assertTrue(row.getString(1).contains(Instance.getInstanceId()) && row.getString(2).contains("color:red;'>繁忙<"), row.toString());
    }

    @Test
    void onlineSessions() throws Exception {
        // Two counters in customRegion, 3 for web and 2 for mobile on account a1; the answer must
        // show their sum 5 and both parts.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion").put("svc:login:onlineUserNum:web_a1", "3");
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion").put("svc:login:onlineUserNum:mobile_a1", "2");
        JSONObject answer = EyeTestSupport.post("/eye/dashboard/queryMetrics", Map.of("metrics", "kd.metrics.onlineSession"));
        String text = answer.getJSONObject("data").getString("text");
        assertTrue(text.contains(">5</td>") && text.contains(">3</td>") && text.contains(">2</td>"), text);
        // an unknown metric answers an empty chart with the error
        assertTrue(EyeTestSupport.post("/eye/dashboard/queryMetrics", Map.of("metrics", "no.such.metric")).getString("msg").startsWith("query error"));
    }

    @Test
    void dtxOverviewOfToday() throws Exception {
        // Creates the DTX tables, then deletes and re-inserts fixed ids so a rerun does not
        // duplicate rows.
        EyeTestSupport.createDtxTables();
        try (Connection con = EyeTestSupport.pg(); Statement st = con.createStatement()) {
            st.execute("delete from t_cbs_dtx_tx_scenes where fid = 902181");
            st.execute("delete from t_cbs_dtx_transaction where fid between 902182 and 902184");
            // Scene 902181 holds the three transactions 902182 to 902184, created now so they
            // count as today.
            st.execute("insert into t_cbs_dtx_tx_scenes (fid, fcode, fname) values (902181, 'dashtest', 'Dash scene')");
            // committed, rolled back and commit failed, now
            st.execute("insert into t_cbs_dtx_transaction (fid, fxid, fstatus, fscenes_tx_id, ftenant_id, faccount_id, fcreate_time)"
                    + " values (902182, '902182', 4, 902181, 't1', 1, now()), (902183, '902183', 5, 902181, 't1', 1, now()),"
                    + " (902184, '902184', 7, 902181, 't1', 1, now())");
        }
        String text = EyeTestSupport.post("/eye/dashboard/queryMetrics", Map.of("metrics", "kd.dtx.overview")).getJSONObject("data").getString("text");
        // Captures the number after the total label and the number after the success label from
        // the overview's HTML table.
        Matcher m = Pattern.compile("总量:</td><td[^>]*>(\\d+)<.*成功:</td><td[^>]*>(\\d+)<").matcher(text);
        assertTrue(m.find(), text);
        // the total counts every transaction, not only the committed ones
        assertTrue(Integer.parseInt(m.group(1)) >= Integer.parseInt(m.group(2)) + 2, text);
    }

    /**
     * PUTs one JSON document under the given id in /index/_doc/; any status below 300 (created or
     * updated) is accepted, and the body is shown on failure.
     */
    private static void index(String index, String id, Map<String, Object> doc) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(EyeTestSupport.es().getUrl() + "/" + index + "/_doc/" + id))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(doc))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(r.statusCode() < 300, r.body());
    }

}
