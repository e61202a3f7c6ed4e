/*
 * Serves the call topology graph between services or components for a time window, and validates
 * the two latency thresholds returned with it as threshold_yellow and threshold_red. The static
 * block registers one hook for both threshold keys so that saves through UnifiedConfigHandler are
 * checked against each other. handle0 queries Elasticsearch and attaches the currently stored
 * thresholds to the result. Subclasses inherit this class-level setup but supply their own
 * handle0.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.config.service.UnifiedConfigHookService;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClientFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class TopoHandler extends AbstractHttpHandler {

    /**
     * Request parameter that selects the service-instance view; only the value "1" is acted on.
     */
    private static final String SERVICE_INSTANCES_TOPO = "mserviceInstTopo";
    private static final String TOPO_LEVEL_ONE = "1";


    static{
        // A single stateless instance serves both keys; beforeSave tells them apart by key.
        TopoAnalysisConfigHook topoAnalysisConfigHook = new TopoAnalysisConfigHook();
        UnifiedConfigHandler.registHookService("monitor.topo.threshold.normal", topoAnalysisConfigHook);
        UnifiedConfigHandler.registHookService("monitor.topo.threshold.slow",  topoAnalysisConfigHook);
    }

    private static class TopoAnalysisConfigHook implements UnifiedConfigHookService{

        @Override
        public String beforeSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange httpExchange) throws Exception {
            String value = configParam.getValue();

            int cfgSlowValue = 0;
            int cfgNormalValue = 0;

            if(key.equals("monitor.topo.threshold.normal")){
                if (StringUtils.isNumericString(value)) {
                    cfgNormalValue = Integer.parseInt(value);
                    cfgSlowValue = Integer.parseInt(ConfigDbHelper.getValueByKey("monitor.topo.threshold.slow", "10"));
                    // Normal must be positive and at least 1 below slow; with slow at 10, a normal
                    // of 9 passes and 10 is rejected.
                    if (cfgNormalValue > 0 && (cfgSlowValue - cfgNormalValue) >= 1) {
                        return "";
                    }
                }
                return "请输入大于0且小于" + cfgSlowValue + "数字";
            }else if(key.equals("monitor.topo.threshold.slow")){
                if (StringUtils.isNumericString(value)) {
                    cfgSlowValue = Integer.parseInt(value);
                    cfgNormalValue = Integer.parseInt(ConfigDbHelper.getValueByKey( "monitor.topo.threshold.normal", "5"));
                    // Slow must be positive, at least 1 above normal and at most 10; with normal
                    // at 5, values 6 to 10 pass.
                    if (cfgSlowValue > 0 && (cfgSlowValue - cfgNormalValue) >= 1 && cfgSlowValue <= 10) {
                        return "";
                    }
                }
                return "请输入大于" + cfgNormalValue + "且小于等于10的数字";
            }
            // Keys other than the two thresholds are accepted unchanged.
            return "";
        }

        @Override
        public void afterSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange httpExchange) throws Exception {

        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        ApiResponse response = new ApiResponse();
        try {
            // When topology is switched off, the reply still has code 0 and carries enable=false
            // and the config key so the front end can prompt.
            if (!GovernConfigs.getTopologyEnable()) {
                // 未打开菜单功能，返回提醒给前台
                Map<String, Object> retMap = new HashMap(8);
                response.setCode(0);
                retMap.put("enable", "false");
                retMap.put("key", "gov.topology.enable");
                response.setData(retMap);

                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            ElasticsearchClient elasticsearchClient = ElasticsearchClientFactory.getElasticsearchClient();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String start = params.get("start");
            String end = params.get("end");
            String source = params.get("source");
            String target = params.get("target");
            String type = params.get("type");
            // Defaults to "1" when absent, and is passed only to the two service-topology queries,
            // not the component one.
            String minDuration = params.getOrDefault("minDuration", "1");
            String mserviceInstTopo = params.get(SERVICE_INSTANCES_TOPO);

            JSONObject data = new JSONObject();

            // Without type, the service topology is queried at service level when mserviceInstTopo
            // is empty, or at instance level when it is "1"; any other value leaves data as an
            // empty object. With type set, the component topology is queried.
            if (StringUtils.isEmpty(type)) {
                if (StringUtils.isEmpty(mserviceInstTopo)) {
                    data = elasticsearchClient.queryTopo(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), source, target, minDuration);
                } else if (TOPO_LEVEL_ONE.equals(mserviceInstTopo)) {
                    data = elasticsearchClient.queryTopoServiceInstances(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), source, target, minDuration);
                }
            } else {
                data = elasticsearchClient.queryComponentTopo(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), source, target, type);
            }

            // 设置配置的异常阈值
            data.put("threshold_yellow",ConfigDbHelper.getValueByKey("monitor.topo.threshold.normal","5"));
            // Thresholds are added whichever branch ran, even to an empty data object, and their
            // defaults match the save-time validation.
            data.put("threshold_red",ConfigDbHelper.getValueByKey("monitor.topo.threshold.slow","10"));
            response.setData(data);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);

    }


}
