/*
 * Bean for one label of a metric: name is the label key, and alias is what the console shows. It
 * is bound from the dictionary JSON.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

/**
 * A label of a metric and its display name.
 */
public class MetricParam {

    private String name;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
