/*
 * Plain bean of a metrics query: a start and end as longs plus the list of MetricsCondition to
 * read.
 */
package kd.bos.eye.spi;

import java.util.List;

/**
 * Query of unified metrics: time range (seconds) and the metrics to read.
 */
public class QueryCondition {

    /**
     * Primitive longs default to 0 when not set, and nothing here checks that start is before end.
     */
    private long start;
    private long end;
    private List<MetricsCondition> metrics;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public List<MetricsCondition> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricsCondition> metrics) {
        this.metrics = metrics;
    }
}
