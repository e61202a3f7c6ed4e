/*
 * Starts an Elasticsearch test server, points the console's log search at its eyelog-* indices,
 * and writes six entries dated minutes before the class was loaded. The tests search by app and
 * keyword, and merge a second data source taken from a system property. They also use the old
 * query form and pick SlowLogger entries by cost. Each request body comes from request, which asks
 * for the window from an hour before to an hour after NOW. All times use the console's own
 * formatter.
 */
package kd.bos.eye.api.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.stubs.es.EsTestServer;

/**
 * Logs, slow queries: log entries kept in Elasticsearch, searched through /eye/logQuery and
 * /eye/slowQuery on the data sources that /eye/queryLogDatasource offers.
 */
class LogQueryTest {

    private static EsTestServer es;
    /**
     * Fixed once for the class, so the entry times written in setup and the windows built by the
     * tests share one reference point.
     */
    private static final LocalDateTime NOW = LocalDateTime.now();

    @BeforeAll
    static void start() throws Exception {
        es = EsTestServer.start();
        System.setProperty("monitor.es.url", es.getUrl());
        System.setProperty("monitor.es.index", "eyelog-*");
        EyeTestSupport.start();
        // Entries 1 and 2 are mall, 3 is erp with the same keyword, 4 and 5 are SlowLogger lines
        // costing 5000 and 200; the otherlog-b entry is outside the default index pattern and is
        // the newest.
        put("eyelog-a/_doc/1", "{\"appName\":\"mall\",\"level\":\"ERROR\",\"className\":\"kd.order.Save\",\"message\":\"order failed\","
                + "\"time\":\"" + time(1) + "\",\"logtags\":{\"traceId\":\"t1\",\"userName\":\"u1\"}}");
        put("eyelog-a/_doc/2", "{\"appName\":\"mall\",\"level\":\"INFO\",\"className\":\"kd.order.Save\",\"message\":\"order saved\","
                + "\"time\":\"" + time(2) + "\",\"logtags\":{\"traceId\":\"t2\"}}");
        put("eyelog-a/_doc/3", "{\"appName\":\"erp\",\"level\":\"ERROR\",\"message\":\"order failed too\",\"time\":\"" + time(1) + "\"}");
        put("eyelog-a/_doc/4", "{\"appName\":\"mall\",\"className\":\"kd.bos.slowlog.SlowLogger\",\"message\":\"slow sql select\","
                + "\"cost\":5000,\"time\":\"" + time(3) + "\"}");
        put("eyelog-a/_doc/5", "{\"appName\":\"mall\",\"className\":\"kd.bos.slowlog.SlowLogger\",\"message\":\"quick sql select\","
                + "\"cost\":200,\"time\":\"" + time(3) + "\"}");
        put("otherlog-b/_doc/1", "{\"appName\":\"mall\",\"level\":\"ERROR\",\"message\":\"newest failed\",\"time\":\"" + time(0) + "\"}");
    }

    @Test
    void logQueryFindsTheEntriesOfItsFieldsAndKeyword() throws Exception {
        // Only entry 1 is mall with failed in eyelog-*: entry 2 says saved, entry 3 is erp, and
        // the otherlog entry is outside the default source.
        JSONObject answer = EyeTestSupport.post("/eye/logQuery", request("mall", "failed"));
        assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
        JSONArray data = answer.getJSONArray("data");
        assertEquals(1, data.size(), data.toJSONString());
        assertEquals("t1", data.getJSONObject(0).getJSONObject("logtags").getString("traceId"));

        JSONObject sources = EyeTestSupport.get("/eye/queryLogDatasource").getJSONObject("data");
        assertEquals("AllDataSourceQuery", sources.getString("default"));
        // The first listed source carries the value default.
        assertEquals("default", sources.getJSONArray("datasource").getJSONObject(0).getString("value"));

        // a time range of one entry is refused with the handler's own answer
        Map<String, Object> bad = request("mall", null);
        // A single bound replaces the two bounds that request set.
        bad.put("time", List.of(time(60)));
        assertEquals(-1, EyeTestSupport.post("/eye/logQuery", bad).getIntValue("code"));
    }

    @Test
    void allDataSourcesAreMergedNewestFirst() throws Exception {
        // The extra source is the same server under otherlog-*; clearing it in finally leaves
        // later tests with the default source only.
        System.setProperty("monitor.log.datasources", "[{\"number\":\"other\",\"name\":\"other\",\"url\":\"" + es.getUrl() + "\",\"index\":\"otherlog-*\"}]");
        try {
            Map<String, Object> request = request("mall", "failed");
            request.put("datasource", "AllDataSourceQuery");
            JSONArray data = EyeTestSupport.post("/eye/logQuery", request).getJSONArray("data");
            // Merging yields entry 1 and the otherlog entry; the latter comes first, stamped 0
            // minutes ago against 1.
            assertEquals(2, data.size(), data.toJSONString());
            assertEquals("newest failed", data.getJSONObject(0).getString("message"));
            request.put("datasource", "other");
            // Naming a source by its number searches that source alone.
            assertEquals(1, EyeTestSupport.post("/eye/logQuery", request).getJSONArray("data").size());
        } finally {
            System.clearProperty("monitor.log.datasources");
        }
    }

    @Test
    void theOldQueryFormatsItsEntries() throws Exception {
        System.setProperty("monitor.log.query.new", "false");
        try {
            // the old form moves both bounds 8 hours on
            Map<String, Object> request = request("mall", "failed");
            // Moved 8 hours on, the window from 600 minutes ago to 60 minutes ahead becomes 120
            // minutes ago to 540 ahead, which still holds entry 1 at one minute ago.
            request.put("time", List.of(time(600), time(-60)));
            JSONArray data = EyeTestSupport.post("/eye/logQuery", request).getJSONArray("data");
            assertEquals(1, data.size(), data.toJSONString());
            assertEquals("t1", data.getJSONObject(0).getJSONObject("logtags").getString("traceId"));
            // The old form still returns the logtags, userName included.
            assertEquals("u1", data.getJSONObject(0).getJSONObject("logtags").getString("userName"));
        } finally {
            System.clearProperty("monitor.log.query.new");
        }
    }

    @Test
    void slowQueryKeepsTheSlowLoggerAboveTheCost() throws Exception {
        // With app and keyword null, only the logger and the cost select entries.
        Map<String, Object> request = request(null, null);
        request.put("slowQuery", true);
        request.put("cost", 1000);
        JSONObject answer = EyeTestSupport.post("/eye/slowQuery", request);
        assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
        JSONArray data = answer.getJSONArray("data");
        assertEquals(1, data.size(), data.toJSONString());
        // Only entry 4 passes: 5000 is above 1000 and entry 5's 200 is not; cost comes back as the
        // string 5000.
        assertEquals("5000", data.getJSONObject(0).getString("cost"));
        assertTrue(data.getJSONObject(0).getString("message").startsWith("slow"));
    }

    private static Map<String, Object> request(String appName, String keyword) {
        // HashMap accepts the null values that request(null, null) puts in; size 50 exceeds the
        // number of stored entries.
        Map<String, Object> request = new HashMap<>();
        request.put("appName", appName);
        request.put("keyword", keyword);
        request.put("size", 50);
        request.put("time", List.of(time(60), time(-60)));
        return request;
    }

    /** minutes ago, in the entries' format */
    private static String time(int minutes) {
        // Negative minutes give times after NOW, so -60 is an hour later.
        return NOW.minusMinutes(minutes).format(LogQueryUtils.getDateTimeFormatter());
    }

    private static void put(String path, String json) throws Exception {
        // A PUT to index, _doc and id writes that document; any status other than 201 fails setup.
        HttpURLConnection c = (HttpURLConnection) new URL(es.getUrl() + "/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(201, c.getResponseCode());
    }
}
