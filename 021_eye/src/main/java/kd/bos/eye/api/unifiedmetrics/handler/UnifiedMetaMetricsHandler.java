/*
 * Serves the whole grouped metric dictionary of the default storage type as ApiResponse data. A
 * new loader is made for each request. Any failure in loading or reading is logged and answered as
 * code -1 with the exception message.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Answers the metric dictionary of the configured metric storage, grouped.
 */
public class UnifiedMetaMetricsHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(UnifiedMetaMetricsHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // For the Prometheus reader, this rebuilds the group list from the cached JSON on
            // every call.
            response.setData(new MetricSpiServiceLoaderImpl().loadMetaReader().provide());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query meta metrics error:", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
