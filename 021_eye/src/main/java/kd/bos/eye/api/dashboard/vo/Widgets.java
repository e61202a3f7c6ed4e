/*
 * Mutable holder for one widget definition. All fields are plain values with no checks, so each
 * String is null and used is false until set.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * A dashboard widget: the metric it shows and its chart.
 */
public class Widgets {

    private String id;
    private String title;
    private String tips;
    /**
     * The metric and its parameters are stored as raw text; any structure they carry is read
     * elsewhere.
     */
    private String metrics;
    private String params;
    /**
     * A primitive flag, so a widget that never had setUsed called reads as unused.
     */
    private boolean used;
    /**
     * chartName, chartType and valueType are free text here; this class enforces no list of
     * allowed values.
     */
    private String chartName;
    private String chartType;
    private String valueType;
    /**
     * Times are strings in the caller's format, with no parsing.
     */
    private String created;
    private String updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
