/*
 * Returns the resources and app names that the rule pages can choose from. Code 0 carries them as
 * data; code -1 carries the exception message. A response is written in both cases.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 规则页面可选的资源(接口)与应用
 */
public class APILinkHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(APILinkHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // This runs inside the try, so a failure in either Grocery call sends no partial data.
            Map<String, Object> map = new HashMap<>(2);
            map.put("apiList", Grocery.getApiList());
            map.put("appNames", Grocery.getAppNames());
            response.setCode(0);
            response.setData(map);
        } catch (Exception e) {
            log.error("APILinkHandler error", e);
            response.setCode(-1);
            response.setMsg("apiLink exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
