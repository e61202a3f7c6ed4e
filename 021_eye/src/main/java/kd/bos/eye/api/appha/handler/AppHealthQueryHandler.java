/*
 * Builds one JSON object describing this JVM's node: its identity, its last health level, and
 * whether it responds or is paused. It also lists every indicator in IndicatorChain. An indicator
 * that throws while reporting does not fail the response. Its row simply lacks a level and carries
 * the exception message instead.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.items.Indicator;

/**
 * This node's health: its level from the last inspection, whether it answers requests or is paused,
 * and each indicator's level and detail.
 */
public class AppHealthQueryHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, () -> {
            // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in the
            // order they are put.
            Map<String, Object> health = new LinkedHashMap<>(8);
            health.put("appName", Instance.getAppName());
            health.put("instanceId", Instance.getInstanceId());
            health.put("level", MserviceStatusManger.getMserviceStatus().getNodeHealthLevel());
            health.put("canResponse", MserviceStatusManger.canResponse());
            health.put("paused", Instance.isPausedServiceByMonitor());
            List<Map<String, Object>> indicators = new ArrayList<>();
            // This walks every registered indicator, disabled ones included. The enable flag tells
            // them apart.
            for (Indicator indicator : IndicatorChain.getInstance().getIndicators().values()) {
                Map<String, Object> item = new LinkedHashMap<>(8);
                item.put("name", indicator.getName());
                item.put("desc", indicator.getDesc());
                item.put("enable", indicator.isEnable());
                // Level and detail are read together. If either throws, the row keeps name, desc
                // and enable, gets the message as detail, and has no level key.
                try {
                    item.put("level", indicator.getHealthLevel());
                    item.put("detail", indicator.getHealthDetail());
                } catch (Exception e) {
                    // String.valueOf turns an exception with no message into the text "null"
                    // instead of a null detail.
                    item.put("detail", String.valueOf(e.getMessage()));
                }
                indicators.add(item);
            }
            health.put("indicators", indicators);
            return health;
        });
    }
}
