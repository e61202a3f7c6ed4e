/*
 * Serves one Prometheus text for the whole cluster. It starts with this node's own metrics text,
 * then fetches the same path from each other node in the sorted node list, sending the proxy
 * header. Failures are logged and skipped. merge() then regroups all lines by metric so each
 * metric appears once with a single TYPE line. The combined text is served with the same content
 * type as MetricsHandler.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The metrics of every node of the cluster in the Prometheus text format (one scrape target for
 * the cluster): this node's own, then each other node's /monitor/eye/prometheusmetrics. A node
 * that does not answer is left out.
 */
public class ClusterMetricsHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(ClusterMetricsHandler.class);
    private static final String REQUEST_PATH = "/monitor/eye/prometheusmetrics";
    /**
     * Read timeout in seconds from monitor.proxy.readtimeout, default 10. It is multiplied by 1000
     * when used, so the default is 10000 ms.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<String> texts = new ArrayList<>();
        // This node's text is added first, so its metrics fix the order of every metric it has.
        texts.add(PrometheusMetricsUtils.getPrometheusMetricsText());
        Map<String, String> proxyHeader = new HashMap<>();
        // Remote nodes are called with the cluster proxy header, as the console's other cross-node
        // calls are.
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        for (EyeNodeInfo node : EyeConfig.getSortedNodeList()) {
            // This node is skipped by instance id because its text is already in the list.
            if (Instance.getInstanceId().equals(node.getInstanceId())) {
                continue;
            }
            try {
                // Each remote fetch allows 3000 ms to connect and READ_TIME_OUT seconds to read.
                texts.add(EyeHttpClients.get(node.getMonitorUrl(false) + REQUEST_PATH, proxyHeader, 3000, READ_TIME_OUT * 1000));
            } catch (Exception e) {
                // A failed node only costs a warning; its metrics are missing from this scrape.
                logger.warn("prometheus metrics of " + node.getInstanceId() + " not read: " + e.getMessage());
            }
        }
        write(merge(texts), MetricsHandler.CONTENT_TYPE, 200, exchange);
    }

    /**
     * One text of several nodes' texts: the samples of a metric stand together under its one
     * "# TYPE" line (the format allows no second), in the order the metrics first appear.
     */
    static String merge(List<String> texts) {
        // Both maps keep insertion order, so metrics come out in the order first met across all
        // texts. Only the first TYPE seen for a name is kept.
        Map<String, String> types = new LinkedHashMap<>();
        Map<String, List<String>> samples = new LinkedHashMap<>();
        for (String text : texts) {
            for (String line : text.split("\n")) {
                line = line.trim();
                // Example: "# TYPE http_requests counter" splits into "#", "TYPE",
                // "http_requests", "counter". The name is the third part and the type the fourth.
                if (line.startsWith("# TYPE ")) {
                    String[] parts = line.split(" ");
                    if (parts.length >= 4) {
                        types.putIfAbsent(parts[2], parts[3]);
                        // Creates the metric's group at its TYPE line, so the metric keeps that
                        // position even if its samples come later.
                        samples.computeIfAbsent(parts[2], k -> new ArrayList<>());
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // The metric name ends at the first '{' or, without labels, at the first
                    // space. A line with neither is taken whole as the name.
                    int end = line.indexOf('{');
                    if (end < 0) {
                        end = line.indexOf(' ');
                    }
                    String name = end < 0 ? line : line.substring(0, end);
                    // Example: a name like latency_bucket gives family latency. The sample joins
                    // latency only if a TYPE for latency was already seen in this or an earlier
                    // text.
                    String family = name.replaceAll("_(sum|count|bucket)$", "");
                    if (!family.equals(name) && types.containsKey(family)) {
                        name = family;
                    }
                    // A sample whose name has no known TYPE gets its own group and is printed
                    // without a TYPE line.
                    samples.computeIfAbsent(name, k -> new ArrayList<>()).add(line);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : samples.entrySet()) {
            String type = types.get(e.getKey());
            if (type != null) {
                sb.append("# TYPE ").append(e.getKey()).append(' ').append(type).append('\n');
            }
            for (String line : e.getValue()) {
                sb.append(line).append('\n');
            }
        }
        // Ends with a blank line after the last sample.
        return sb.append('\n').toString();
    }
}
