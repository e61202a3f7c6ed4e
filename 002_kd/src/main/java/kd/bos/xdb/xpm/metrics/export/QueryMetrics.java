/*
 * Pairs a statement's SQL feature with its performance metric as one immutable record, which
 * QueryStatMetrics folds into its running totals; the metric may be null.
 */
package kd.bos.xdb.xpm.metrics.export;

import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public final class QueryMetrics implements Metrics {

    private final SQLFeature feature;

    private final PerformanceMetric pm;

    public QueryMetrics(final SQLFeature feature, final PerformanceMetric pm) {
        this.feature = feature;
        this.pm = pm;
    }

    public SQLFeature getSQLFeature() {
        return feature;
    }

    public PerformanceMetric getPerformanceMetric() {
        return pm;
    }

    /**
     * A null metric means no performance data was collected for this query; toString then prints
     * "null" via String.valueOf.
     */
    public boolean isPerformanceMetricEnabled() { return this.pm != null; }

    @Override
    public String toString() {
        return String.valueOf(pm);
    }
}
