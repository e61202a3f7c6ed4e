package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.government.GovTestEnv;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * Job 5 (MC): API metadata saved once per signature through the management centre's data API (mc.server.url).
 */
class MCReporterTest {

    private HttpServer mc;

    @AfterEach
    void stop() {
        System.clearProperty("mc.server.url");
        mc.stop(0);
    }

    @Test
    void metadataIsSavedOnlyWhenTheCentreHasNoEntry() throws Exception {
        GovTestEnv.settings();
        Map<String, String> store = new ConcurrentHashMap<>();
        List<String> sets = new ArrayList<>();
        mc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mc.createContext("/kapi/app/mc/", ex -> {
            JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = req.getString("DCID") + "|" + req.getString("key");
            JSONObject answer = new JSONObject();
            if (ex.getRequestURI().getPath().endsWith("DataSaveSetService")) {
                store.put(key, req.getString("value"));
                sets.add(key);
                answer.put("status", true);
            } else if (store.containsKey(key)) {
                answer.put("status", true);
                answer.put("data", store.get(key));
            } else {
                answer.put("status", false);
                answer.put("errorCode", "626");
                answer.put("message", "no data");
            }
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        mc.start();
        System.setProperty("mc.server.url", "http://127.0.0.1:" + mc.getAddress().getPort());

        APIMetaData meta = new APIMetaData();
        meta.setSignature("kd.order.OrderService.save");
        meta.setType("rpc");
        MCReporter reporter = new MCReporter();
        reporter.reporter(meta);
        reporter.reporter(meta);

        String key = GovTestEnv.CLUSTER + "apiMetadata|kd.order.OrderService.save";
        assertEquals(List.of(key), sets);
        assertEquals("rpc", JSON.parseObject(store.get(key)).getString("type"));
    }
}
