/*
 * Plain chart value carrying a text and its unit, on top of the base chart data.
 */
package kd.bos.eye.api.dashboard.metrics.base;

import kd.bos.eye.spi.BaseChartData;

/**
 * Chart data shown as text (HTML) with a unit.
 */
public class TextChartData extends BaseChartData {

    /**
     * Shown as HTML, per the class comment; this bean does no escaping.
     */
    private String text;
    private String unit;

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
}
