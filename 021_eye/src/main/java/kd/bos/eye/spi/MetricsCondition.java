/*
 * Plain mutable bean for one metric of a metrics query. Every field but the params map is a
 * String, and nothing is validated or converted here: top is kept as text, and units are only
 * carried.
 */
package kd.bos.eye.spi;

import java.util.Map;

/**
 * One metric of a unified metrics query.
 */
public class MetricsCondition {

    private String id;
    private String metric;
    private String valueType;
    private String func;
    /**
     * Source and target unit are only stored; this bean does no conversion between them.
     */
    private String sourceUnit;
    private String targetUnit;
    /**
     * The setter keeps the caller's map itself, so later changes to that map show through
     * getParams.
     */
    private Map<String, String> params;
    private String group;
    /**
     * Kept as a String, so a non-numeric value is accepted here.
     */
    private String top;
    private String queryType;
    private String query;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public String getSourceUnit() {
        return sourceUnit;
    }

    public void setSourceUnit(String sourceUnit) {
        this.sourceUnit = sourceUnit;
    }

    public String getTargetUnit() {
        return targetUnit;
    }

    public void setTargetUnit(String targetUnit) {
        this.targetUnit = targetUnit;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
