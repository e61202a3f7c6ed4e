/*
 * Returns a JSON response with code 0 that tells the front end where its endpoints live. It
 * carries the context URL property, the eye HTTP port (default 9999), a home URL derived from the
 * current exchange, and the Jetty web port (default 8080).
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.util.JSONUtils;

public class WebPortHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Map<String, String>> response = new ApiResponse<>();
        Map<String, String> retMap = new HashMap<>(2);
        response.setCode(0);
        // domain.contextUrl has no default, so url may be null in the output.
        String url = System.getProperty("domain.contextUrl");
        retMap.put("url", url);
        retMap.put("webPort", System.getProperty("EYE_HTTP_PORT", "9999"));
        retMap.put("homeUrl", EyeUrlUtils.getHomeUrl(exchange, ""));
        retMap.put("jettyWebPort", System.getProperty("JETTY_WEB_PORT", "8080"));
        response.setData(retMap);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }
}
