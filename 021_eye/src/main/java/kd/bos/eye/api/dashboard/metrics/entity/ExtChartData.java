/*
 * Plain chart value with a title, text, unit and the metric it came from, on top of the base chart
 * data.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import kd.bos.eye.spi.BaseChartData;

/**
 * Chart data with a title, a text value and the metric it came from.
 */
public class ExtChartData extends BaseChartData {

    /**
     * Text and unit are held as given; no formatting of the value happens here.
     */
    private String text;
    private String unit;
    private String title;
    /**
     * Name of the source metric, kept alongside the shown value.
     */
    private String metrics;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }
}
