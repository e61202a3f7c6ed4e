/*
 * Reads each server setting from system properties, splits it into URLs and probes each one in
 * turn on the request thread, answering a list of type, URL and reachability with code 0. Probes
 * run one after another, so each slow server can add up to a connect timeout plus a read timeout
 * to the response.
 */
package kd.bos.eye.api.filemanager;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The file servers of the file service settings (attachment, image, e-receipt and temp-file
 * servers, each one URL or several joined by "||") and whether each answers HTTP within the
 * timeout (monitor.fileserver.connect.timeout ms, 5000).
 */
public class FileServiceMonitorHandler extends AbstractHttpHandler {

    private static final String[][] SERVERS = {
            {"attachment", "attachmentServer.url"},
            {"image", "imageServer.url"},
            {"ereceipt", "ereceiptServer.url"},
            {"tempfile", "tempfileServer.url"}};

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Integer.getInteger reads a system property and falls back to 5000 when it is unset or
        // not an integer.
        int timeout = Integer.getInteger("monitor.fileserver.connect.timeout", 5000);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] server : SERVERS) {
            String value = System.getProperty(server[1]);
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // The pipes are escaped because split takes a regex; "a || b" gives two entries, which
            // are trimmed below.
            for (String url : value.split("\\|\\|")) {
                Map<String, Object> item = new LinkedHashMap<>(4);
                item.put("type", server[0]);
                item.put("url", url.trim());
                item.put("available", isConnect(url.trim(), timeout));
                list.add(item);
            }
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(list);
        writeJson(JSONUtils.toString(response), exchange);
    }

    private static boolean isConnect(String url, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                // Any HTTP status counts as available, even 404 or 500; only -1, meaning no valid
                // HTTP reply, gives false.
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
