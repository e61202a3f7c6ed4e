/*
 * Returns API-call detail between a source and target over a time window, read from Elasticsearch.
 * It replaces the parent's request handling entirely and shares only TopoHandler's class setup.
 * That includes the static hook registration, which runs when this subclass is first initialised.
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
import kd.bos.util.StringUtils;

public class TopoDetailHandler extends TopoHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            // Gated on the API-call switch, not the topology switch. When the switch is off, the
            // client gets code -1, a localised prompt and the config key to turn on.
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
            String apiName = params.get("apiName");
            String type = params.get("type");

            JSONObject apiInvoker;
            // An empty type or "cloud" queries API invocations; any other type value goes to the
            // component query with that type and apiName passed through.
            if (StringUtils.isEmpty(type) || "cloud".equals(type))
                apiInvoker = elasticsearchClient.queryApiInvoker(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), source, target, apiName);
            else
                apiInvoker = elasticsearchClient.queryComponentInvoker(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), source, target, type,apiName);
            // Only the data field of the Elasticsearch reply is returned to the client.
            response.setData(apiInvoker.get("data"));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);

    }

}
