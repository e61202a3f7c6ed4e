/*
 * Maps the page's switch fields to governance configuration keys through one table. conversionKey
 * turns a configuration key into the page field name. objToMap turns a filled request into
 * configuration key to value pairs, skipping switches that were not sent.
 */
package kd.bos.eye.api.config.vo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.govern.GovernConfigs;

/**
 * 功能开关: 页面字段与治理配置项(系统参数名)一一对应
 */
public class GovConfigInfo {

    /**
     * Each row is {page field, configuration key}. Row order must match the values array in
     * objToMap, which pairs them by index.
     */
    private static final String[][] KEYS = {
            {"traceEnable", GovernConfigs.GOV_TRACE_ENABLE},
            {"breakerEnable", GovernConfigs.GOV_BREAKER_ENABLE},
            {"apicallEnable", GovernConfigs.REPORT_APICALL_ENABLE},
            {"metricEnable", GovernConfigs.GOV_METRIC_ENABLE},
            {"topologyEnable", GovernConfigs.REPORT_TOPOLOGY_ENABLE}};

    /**
     * A primitive, so an omitted request type reads as 0.
     */
    private int requestType;
    private String traceEnable;
    private String breakerEnable;
    private String apicallEnable;
    private String metricEnable;
    private String topologyEnable;

    /**
     * 治理配置项 -> 页面字段名, 不认识的配置项返回null
     */
    public static String conversionKey(String govKey) {
        for (String[] key : KEYS) {
            // A null govKey never matches, so the result is null. If two rows shared a key, the
            // first row would win.
            if (key[1].equals(govKey)) {
                return key[0];
            }
        }
        return null;
    }

    /**
     * 有值的字段, 按治理配置项 -> 值
     */
    public static Map<String, String> objToMap(GovConfigInfo info) {
        // Same order as KEYS rows; a new switch needs a field, a KEYS row and an entry here at the
        // same position.
        String[] values = {info.traceEnable, info.breakerEnable, info.apicallEnable, info.metricEnable, info.topologyEnable};
        // LinkedHashMap keeps KEYS order in the result; eight slots cover the five entries without
        // resizing.
        Map<String, String> map = new LinkedHashMap<>(8);
        for (int i = 0; i < KEYS.length; i++) {
            // Only null means not sent; an empty string is still written. With only traceEnable
            // set to "true", the map holds the single entry GOV_TRACE_ENABLE -> "true".
            if (values[i] != null) {
                map.put(KEYS[i][1], values[i]);
            }
        }
        return map;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getTraceEnable() {
        return traceEnable;
    }

    public void setTraceEnable(String traceEnable) {
        this.traceEnable = traceEnable;
    }

    public String getBreakerEnable() {
        return breakerEnable;
    }

    public void setBreakerEnable(String breakerEnable) {
        this.breakerEnable = breakerEnable;
    }

    public String getApicallEnable() {
        return apicallEnable;
    }

    public void setApicallEnable(String apicallEnable) {
        this.apicallEnable = apicallEnable;
    }

    public String getMetricEnable() {
        return metricEnable;
    }

    public void setMetricEnable(String metricEnable) {
        this.metricEnable = metricEnable;
    }

    public String getTopologyEnable() {
        return topologyEnable;
    }

    public void setTopologyEnable(String topologyEnable) {
        this.topologyEnable = topologyEnable;
    }
}
