/*
 * Reads each request's parameters once, before the rest of the handling runs, and keeps them in a
 * thread-local that the subclass reads through getParamMap during that request. Query and form
 * fields are loaded first, and a JSON body's fields then overwrite those of the same name. The
 * finally block removes the thread-local, so a thread that serves several requests never carries
 * one request's parameters into the next.
 */
package kd.bos.ha.http.service.api.external.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * Base of the console's external APIs: mounted by EyeInstaller at the subclass's paths (left out
 * with monitor.api.close=true) and checked like every console route. The request's parameters are
 * its query and form fields and the fields of a JSON body (none when the body is not readable JSON); answers are ExternalApiResult JSON with
 * the result's code as the HTTP status.
 */
public abstract class AbstractExternalHttpHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Per thread, since one handler instance can serve concurrent requests on different threads.
     */
    private final ThreadLocal<Map<String, Object>> params = new ThreadLocal<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            try {
                params.set(readParams(exchange));
            } catch (IOException e) {
                // an unreadable body leaves no parameters: the handler answers that they are missing
                params.set(new HashMap<>());
            }
            // The rest of the handling runs with the parameters already in place.
            super.handle(exchange);
        } finally {
            params.remove();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readParams(HttpExchange exchange) throws IOException {
        Map<String, Object> map = new HashMap<>(ExchangeVueUtils.parseParameters(exchange));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // The content type is lowercased and prefix-matched, so "Application/JSON; charset=UTF-8"
        // also counts.
        if (type != null && type.toLowerCase().startsWith("application/json")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                // A body that is not a JSON object makes Jackson throw an IOException subtype, so
                // it also ends in empty parameters through handle's catch.
                map.putAll(MAPPER.readValue(body, Map.class));
            }
        }
        return map;
    }

    /**
     * The parameters of the request being handled.
     */
    protected Map<String, Object> getParamMap() {
        return params.get();
    }

    protected void writeJson(ExternalApiResult result, HttpExchange exchange) throws IOException {
        // The HTTP status is the result's code, so an error result goes out with its own status,
        // such as 422.
        write(JSONUtils.toString(result), "application/json; charset=UTF-8", result.getCode(), exchange);
    }

    protected void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {
        OpLogManager.getLogger().opLog(exchange, opType, opObject, description);
    }

    @Override
    public HttpHandler getHandler() {
        return this;
    }

    @Override
    public boolean isApiClose() {
        return true;
    }
}
