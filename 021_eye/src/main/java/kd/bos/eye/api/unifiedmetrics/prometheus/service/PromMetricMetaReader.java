/*
 * Provides the Prometheus metric dictionary by delegating to PromJsonParseHelper.getMetrics, so
 * each call returns newly bound groups built from the cached JSON.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import java.util.List;

import kd.bos.eye.api.unifiedmetrics.MetricMetaReader;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;

/**
 * The metric dictionary of the Prometheus storage (Dubbo extension "prometheus").
 */
public class PromMetricMetaReader implements MetricMetaReader {

    @Override
    public List<UnifiedMetrics> provide() {
        return PromJsonParseHelper.getMetrics();
    }
}
