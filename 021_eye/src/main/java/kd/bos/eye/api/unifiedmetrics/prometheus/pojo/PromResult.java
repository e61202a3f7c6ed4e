/*
 * One series: metric maps label names to values. A vector fills value with one [time, value] pair,
 * and a matrix fills values with many. Times are Unix seconds and values are text, as Prometheus
 * sends them.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.Map;

/**
 * One series of a Prometheus answer: labels and one value (vector) or values (matrix) as [time, value].
 */
public class PromResult {

    private Map<String, String> metric;
    private String[] value;
    private String[][] values;

    public Map<String, String> getMetric() {
        return metric;
    }

    public void setMetric(Map<String, String> metric) {
        this.metric = metric;
    }

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }

    public String[][] getValues() {
        return values;
    }

    public void setValues(String[][] values) {
        this.values = values;
    }
}
