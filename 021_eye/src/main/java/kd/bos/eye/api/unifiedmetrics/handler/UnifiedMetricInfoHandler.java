/*
 * Answers one dictionary entry. It reads the item query parameter, find scans every group the
 * default reader provides, and the first exact match becomes the data. A missing item, an unknown
 * item and any exception each give code -1 with a message saying which.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Answers one metric of the dictionary (?item=metric): its name, unit, value type, functions and
 * labels.
 */
public class UnifiedMetricInfoHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(UnifiedMetricInfoHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
            // A null map from toMap is treated like a missing item.
            String item = params == null ? null : params.get("item");
            if (StringUtils.isEmpty(item)) {
                response.setCode(-1);
                response.setMsg("The parameter item is necessary");
            } else {
                response.setData(find(item));
                // A known item gives code 0 and "success". An unknown one leaves data null and
                // gives code -1 with "No metric <item>".
                response.setCode(response.getData() == null ? -1 : 0);
                response.setMsg(response.getData() == null ? "No metric " + item : "success");
            }
        } catch (Exception e) {
            log.error("Query metric info error:", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private static SpecificSourceMetrics find(String item) {
        // Loads the full dictionary for every lookup. If two groups hold the same item, the entry
        // from the earlier group is returned.
        for (UnifiedMetrics group : new MetricSpiServiceLoaderImpl().loadMetaReader().provide()) {
            for (SpecificSourceMetrics metric : group.getMetrics()) {
                if (item.equals(metric.getItem())) {
                    return metric;
                }
            }
        }
        return null;
    }
}
