package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Reads node metrics from Elasticsearch.
 */
public interface IMetricsEsDao {

    /**
     * Runs the given search (aggregations) limited to the condition's time range, app and instance.
     */
    SearchResponse queryMetricsRange(MetricsCondition condition, SearchSourceBuilder sourceBuilder);

    /**
     * The samples of the condition's metric, oldest first.
     */
    List<MetricsResultData> queryMetricsRange(MetricsCondition condition);
}
