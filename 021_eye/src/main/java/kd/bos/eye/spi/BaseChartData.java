/*
 * Plain bean of widget chart data. Each field has a getter and setter and stays null until set;
 * the setters keep the caller's lists and maps themselves.
 */
package kd.bos.eye.spi;

import java.util.List;
import java.util.Map;

/**
 * Chart data of a dashboard widget: legend, x axis, one y series per legend, and a single value.
 */
public class BaseChartData {

    private List<String> legend;
    private List<String> xData;
    private Map<String, List<Object>> yData;
    private String textValue;
    private Map<String, String> legendMap;

    public List<String> getLegend() {
        return legend;
    }

    public void setLegend(List<String> legend) {
        this.legend = legend;
    }

    /**
     * The lower-case x after "get" keeps the JavaBeans property name "xData"; with "getXData" it
     * would decapitalize to "XData".
     */
    public List<String> getxData() {
        return xData;
    }

    public void setxData(List<String> xData) {
        this.xData = xData;
    }

    /**
     * The series are keyed by name, one list of values each, matching the legend entries.
     */
    public Map<String, List<Object>> getyData() {
        return yData;
    }

    public void setyData(Map<String, List<Object>> yData) {
        this.yData = yData;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public Map<String, String> getLegendMap() {
        return legendMap;
    }

    public void setLegendMap(Map<String, String> legendMap) {
        this.legendMap = legendMap;
    }
}
