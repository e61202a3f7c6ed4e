/*
 * Serves this node's metrics as Prometheus text, built by PrometheusMetricsUtils, with HTTP 200.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * This node's metrics in the Prometheus text format.
 */
public class MetricsHandler extends AbstractHttpHandler {

    /**
     * Prometheus text exposition format version 0.0.4 in UTF-8; ClusterMetricsHandler uses the
     * same value.
     */
    static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=UTF-8";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        write(PrometheusMetricsUtils.getPrometheusMetricsText(), CONTENT_TYPE, 200, exchange);
    }
}
