/*
 * Returns individual API invocations between a source and target over a time window, ordered and
 * limited as the request asks. Like TopoDetailHandler, it requires the API-call switch and
 * replaces TopoHandler's request handling while inheriting its static setup.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClientFactory;
import kd.bos.util.JSONUtils;

public class TopoInvokeDetailHandler extends TopoHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            // When the switch is off, the reply has code -1, the key gov.apicall.enable and the
            // same localised topoHandler-0 prompt that TopoDetailHandler uses.
            if (!GovernConfigs.getApicallEnable()) {
                // 未打开菜单功能，返回提醒给前台
                Map<String, Object> retMap = new HashMap(8);
                response.setCode(-1);
                retMap.put("enable", "false");
                retMap.put("key", "gov.apicall.enable");
                response.setMsg(BosRes.get("bos-eye", "topoHandler-0", "拓扑调用详情依赖于API调用，请在系统配置->功能开关中打开API监控"));
                response.setData(retMap);

                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            ElasticsearchClient elasticsearchClient = ElasticsearchClientFactory.getElasticsearchClient();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String start = params.get("start");
            String end = params.get("end");
            String source = params.get("source");
            String target = params.get("target");
            String orderType = params.get("orderType");
            // topLine and usedTime are required integers; a missing or non-numeric value throws
            // NumberFormatException, which the catch below turns into code -1.
            int topLine = Integer.parseInt(params.get("topLine"));
            // usedTime is multiplied by 1000 before querying, so "3" becomes 3000.
            int usedTime = Integer.parseInt(params.get("usedTime")) * 1000;
            // orderType and rangeOrder are passed to the query unchecked.
            String rangeOrder = params.get("rangeOrder");

            JSONObject apiInvoker;

            apiInvoker = elasticsearchClient.queryInvokeDetail(dateFormat.parse(start),
                    end != null ? dateFormat.parse(end) : new Date(), source, target, orderType, topLine, usedTime, rangeOrder);

            // Only the data field of the Elasticsearch reply reaches the client.
            response.setData(apiInvoker.get("data"));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);

    }
}
