/*
 * Serves the call-detail query for one API: it reads the start, end and signature parameters, asks
 * the storage inherited from APICallHandler for call records in that window, and writes them as
 * JSON with code 0, or code -1 and a localized message on any failure.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;

/**
 * api监控-详细信息 处理类
 *
 */
public class APICallDetailHandler extends APICallHandler {

    private static final Log log = LogFactory.getLog(APICallDetailHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // A new formatter per request, because SimpleDateFormat keeps mutable parse state and
            // must not be shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> params = getParams(exchange, false);

            String start = params.get("start");
            String end = params.get("end");
            String apiName = params.get("signature");

            // A missing end means up to now; a missing or malformed start makes parse throw, which
            // ends in the catch below.
            List<Map<String, Object>> list = storage.apiCallDetail(format.parse(start), (end != null ? format.parse(end) : new Date()), apiName);
            response.setCode(0);
            response.setData(list);
        } catch (Exception e) {
            log.error("API监控详细信息查询异常，异常信息：", e);
            response.setCode(-1);
            response.setMsg(Resources.getString("API监控查询异常，异常信息：" +e.getMessage(), "APICallHandler_1", "bos-eye", new Object[0]));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
