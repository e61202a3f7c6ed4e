/*
 * Finds the dictionary reader and query service for a storage type; the handlers use the
 * no-argument forms.
 */
package kd.bos.eye.api.unifiedmetrics;

import kd.bos.eye.spi.MetricQueryService;

/**
 * Finds the metric dictionary reader and the query service of a metric storage type.
 */
public interface MetricSpiServiceLoader {

    MetricMetaReader loadMetaReader();

    MetricMetaReader loadMetaReader(String metricStorageType);

    MetricQueryService loadQueryService();

    MetricQueryService loadQueryService(String metricStorageType);
}
