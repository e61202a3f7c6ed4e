/*
 * Stand-in for the data service of the platform's management centre (MC, setting mc.server.url),
 * which is not in this tree. It answers the two calls that kd.bos.dc.utils.MCApiUtil makes, a JSON
 * body POSTed to the path, and keeps the data in memory, by data centre id (DCID) and key:
 *   POST /kapi/app/mc/DataSaveSetService {"DCID","key","value"} -> {"status":true}
 *   POST /kapi/app/mc/DataSaveGetService {"DCID","key"}         -> {"status":true,"data":value}
 *   POST /kapi/app/mc/DataSaveGetService {"DCID"}               -> {"status":true,"data":[values of the DCID]}
 * No such data answers {"status":false,"errorCode":"626","message":...}.
 * Run: java -cp "target/lib/*" stubs.mc.MCDataServer <port>
 */
package stubs.mc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MCDataServer {
    private static final String API = "/kapi/app/mc/";

    private final HttpServer server;
    /** DCID -> key -> value, keys in the order they were first set */
    private final Map<String, Map<String, Object>> data = new ConcurrentHashMap<>();

    /**
     * @param port 0 picks a free port
     */
    public MCDataServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
    }

    public static void main(String[] args) throws IOException {
        MCDataServer mc = new MCDataServer(Integer.parseInt(args[0]));
        mc.start();
        System.out.println("MC data service on " + mc.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for mc.server.url */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String api = ex.getRequestURI().getPath().substring(API.length());
        JSONObject request = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(true);
        if ("DataSaveSetService".equals(api)) {
            Map<String, Object> values = data.computeIfAbsent(request.getString("DCID"), k -> new LinkedHashMap<>());
            synchronized (values) {
                values.put(request.getString("key"), request.get("value"));
            }
            answer.put("status", true);
        } else if ("DataSaveGetService".equals(api)) {
            Map<String, Object> values = data.getOrDefault(request.getString("DCID"), Map.of());
            Object found;
            synchronized (values) {
                String key = request.getString("key");
                found = key == null ? (values.isEmpty() ? null : new ArrayList<>(values.values())) : values.get(key);
            }
            if (found == null) {
                answer.put("status", false);
                answer.put("errorCode", "626");
                answer.put("message", "no data for " + request.getString("DCID") + " " + request.getString("key"));
            } else {
                answer.put("status", true);
                answer.put("data", found);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
