/*
 * Parses the posted condition, adds the session token, and hands the condition to the query
 * service of the default storage type. The result is wrapped in an ApiResponse. Every failure,
 * from bad JSON to the storage call, is logged and ends as code -1 with the exception message.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.unifiedmetrics.entity.TokenQueryCondition;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Queries metrics (POST {start, end, metrics:[...]}, Unix seconds) through the query service of
 * the configured metric storage and answers the chart data.
 */
public class MetricQueryHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(MetricQueryHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            TokenQueryCondition condition = ExchangeVueUtils.parseJsonFromPost(exchange, TokenQueryCondition.class);
            // An empty body, or a condition without metrics, is refused before any storage is
            // contacted.
            if (condition == null || condition.getMetrics() == null || condition.getMetrics().isEmpty()) {
                response.setCode(-1);
                response.setMsg("The parameter metrics is necessary");
            } else {
                // The token is taken from the Auth_Token cookie after parsing, so any token sent
                // in the body is replaced. It is set to null when no cookie carries one.
                condition.setToken(EyeAuther.getToken(exchange));
                response.setData(new MetricSpiServiceLoaderImpl().loadQueryService().query(condition));
                response.setCode(0);
                response.setMsg("success");
            }
        } catch (Exception e) {
            log.error("Query unified metrics error:", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
