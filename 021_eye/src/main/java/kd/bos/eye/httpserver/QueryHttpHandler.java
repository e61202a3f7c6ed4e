/*
 * Gives query routes one JSON envelope. respond runs the query, wraps its result or its failure,
 * and always answers through writeJson, so a failed query still gets HTTP 202, with code -1 in the
 * body.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.Callable;

import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Base of the query routes (app HA, DTX reports): {code 0, data} with the result, or {code -1, msg}
 * when it throws.
 */
public abstract class QueryHttpHandler extends AbstractHttpHandler {

    protected void respond(HttpExchange exchange, Callable<Object> query) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(query.call());
            // Code and msg are set only after call returns, so a throwing query leaves them to the
            // catch block.
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            // Looked up under the subclass's class, so the log names the concrete route.
            Log logger = LogFactory.getLog(getClass());
            logger.error(getClass().getSimpleName() + " query error: ", e);
            response.setCode(-1);
            // The whole stack trace, not just the message, goes to the client as msg.
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
