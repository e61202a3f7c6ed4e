/*
 * Dictionary entry extended with what one storage supports. PromJsonParseHelper.getMetrics fills
 * it from the JSON through fastjson, matching keys to setter names.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

/**
 * A metric as one storage (source) offers it: its value type, functions and labels.
 */
public class SpecificSourceMetrics extends MetricDictionary {

    /**
     * Kept as text rather than as ValueTypeEnum, so any value the JSON holds is accepted.
     */
    private String valueType;
    private List<String> funcs;
    private List<MetricParam> params;

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<String> getFuncs() {
        return funcs;
    }

    public void setFuncs(List<String> funcs) {
        this.funcs = funcs;
    }

    public List<MetricParam> getParams() {
        return params;
    }

    public void setParams(List<MetricParam> params) {
        this.params = params;
    }
}
