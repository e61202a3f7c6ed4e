/*
 * Serves the graph dictionary JSON from DictionaryParseHelper as ApiResponse data with code 0. The
 * file is parsed on the first request and cached, so later requests return the same object. A
 * missing or unreadable resource is logged and answered with code -1 and the exception message.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Answers the graph dictionary: units and their conversions, value types and chart types.
 */
public class GraphDictionaryHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(GraphDictionaryHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(DictionaryParseHelper.getDictionary());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query graph dictionary error:", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
