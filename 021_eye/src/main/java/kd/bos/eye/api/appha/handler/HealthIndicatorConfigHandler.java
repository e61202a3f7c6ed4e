/*
 * Serves reads and saves of health-indicator configuration through one handler. A body holding
 * indicatorName selects a save, which passes configItems to HealthIndicatorConfigHelper and writes
 * an operation log. Any other request gathers the configurable indicator metas, lets the helper
 * set their configs, and returns each field's label and value. The constructor schedules the
 * initial config load through ThreadPools.executeOnce, which is keyed by name.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.threads.ThreadPools;

/**
 * The health indicators' config: GET gives each configurable indicator's fields with their label
 * and value (ZooKeeper's, else the default); POST {"indicatorName", "configItems": {field: value}}
 * saves one (MC and ZooKeeper, which the nodes watch). The configs are initialised once when the
 * route is created.
 */
public class HealthIndicatorConfigHandler extends QueryHttpHandler {

    private static final Log logger = LogFactory.getLog(HealthIndicatorConfigHandler.class);
    private static final OpLogger opLogger = OpLogManager.getLogger();

    public HealthIndicatorConfigHandler() {
        // Exceptions from the init are caught and logged inside the task, so they never leave the
        // task and the handler is still built.
        ThreadPools.executeOnce("monitor-init-indicator-config", () -> {
            try {
                HealthIndicatorConfigHelper.initIndicatorConfigs();
            } catch (Exception e) {
                logger.error("init health indicator configs failed", e);
            }
        });
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        JSONObject body = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
        respond(exchange, () -> {
            // A save is chosen only by the presence of indicatorName. A missing or null body, or
            // one without that key, falls through to the read.
            if (body != null && body.getString("indicatorName") != null) {
                String name = body.getString("indicatorName");
                JSONObject items = body.getJSONObject("configItems");
                // Missing configItems becomes an empty object, so the helper never receives null
                // items.
                HealthIndicatorConfigHelper.saveModifiedIndicatorConfigs(name, items == null ? new JSONObject() : items);
                opLogger.opLog(exchange, OpType.EDIT, "健康度指标", "修改指标配置: " + name);
                // A save answers true instead of returning the refreshed config.
                return true;
            }
            Map<String, Map<String, ConfigItemMeta>> metas = IndicatorsInspect.getConfigableIndicatorMeta();
            // The metas are handed to setIndicatorConfigs before they are read, so the values
            // below reflect whatever that call set on them.
            HealthIndicatorConfigHelper.setIndicatorConfigs(metas);
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            metas.forEach((indicator, fields) -> {
                Map<String, Object> items = new LinkedHashMap<>();
                fields.forEach((field, meta) -> {
                    Map<String, Object> item = new LinkedHashMap<>(4);
                    item.put("label", meta.getDisplayLabelName());
                    // The value comes from getDefaultValue after setIndicatorConfigs, not from a
                    // separate stored-value lookup.
                    item.put("value", meta.getDefaultValue());
                    items.put(field, item);
                });
                result.put(indicator, items);
            });
            return result;
        });
    }
}
