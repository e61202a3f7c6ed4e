package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * This node's metrics in the Prometheus text format.
 */
public class MetricsHandler extends AbstractHttpHandler {

    static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=UTF-8";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeText(PrometheusMetricsUtils.getPrometheusMetricsText(), exchange);
    }

    static void writeText(String text, HttpExchange exchange) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
