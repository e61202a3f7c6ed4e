/*
 * Reads node metrics from the daily metric indexes, reusing the armor DAO's filter and search so
 * that both DAOs build time, app and instance filters the same way. The list variant builds its
 * own request, fetching fixed fields plus the metric, then maps each hit to a sample. The other
 * variant lets callers bring their own aggregations.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Node metrics in the daily metric indexes of the monitoring storage.
 */
public class IMetricsEsDaoImpl implements IMetricsEsDao {

    /**
     * Field used both for sorting and as the sample time.
     */
    private static final String TIMESTAMP = "timestamp";

    @Override
    public SearchResponse queryMetricsRange(MetricsCondition condition, SearchSourceBuilder sourceBuilder) {
        // Replaces any query already on the builder with the condition's filter; aggregations and
        // other settings the caller set are kept.
        sourceBuilder.query(filter(condition));
        return IQueryEsDaoImpl.search(condition, sourceBuilder);
    }

    @Override
    public List<MetricsResultData> queryMetricsRange(MetricsCondition condition) {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Hits beyond the page size, 10000 by default, are not returned; with ascending order the
        // newest samples are the ones dropped.
        sourceBuilder.size(condition.getPageSize());
        // Ascending time gives the oldest-first order the interface promises.
        sourceBuilder.sort(TIMESTAMP, SortOrder.ASC);
        // A set, so a metric also listed among the extra fields is fetched only once; insertion
        // order is kept.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("appName", "instanceId", "ip", TIMESTAMP));
        if (condition.getIncludeFieldsResult() != null) {
            fields.addAll(Arrays.asList(condition.getIncludeFieldsResult()));
        }
        if (StringUtils.isNotEmpty(condition.getMetrics())) {
            fields.add(condition.getMetrics());
        }
        // Only the listed fields come back, which keeps each hit small; nothing is excluded.
        sourceBuilder.fetchSource(fields.toArray(new String[0]), new String[0]);
        SearchResponse response = queryMetricsRange(condition, sourceBuilder);
        List<MetricsResultData> list = new ArrayList<>();
        // A response without hits yields an empty list, not an exception.
        if (response.getHits() == null) {
            return list;
        }
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            MetricsResultData data = new MetricsResultData();
            data.setAppName(str(source.get("appName")));
            data.setInstanceId(str(source.get("instanceId")));
            data.setIp(str(source.get("ip")));
            Object time = source.get(TIMESTAMP);
            // Going through String.valueOf accepts a stored Integer or Long alike; text that is
            // not an integer throws NumberFormatException.
            data.setTimestamp(time == null ? 0L : Long.parseLong(String.valueOf(time)));
            Object val = source.get(condition.getMetrics());
            // A missing value becomes 0, which is indistinguishable from a real zero sample.
            data.setVal(val == null ? 0D : Double.parseDouble(String.valueOf(val)));
            list.add(data);
        }
        return list;
    }

    private static BoolQueryBuilder filter(MetricsCondition condition) {
        // The shared filter is time range plus app and instance when given.
        BoolQueryBuilder query = IQueryEsDaoImpl.filter(condition, condition.getAppName(), condition.getInstanceId());
        if (StringUtils.isNotEmpty(condition.getMetrics())) {
            // Only documents that have the metric field match, so a sample's value is 0 only when
            // no metric name was given.
            query.filter(QueryBuilders.existsQuery(condition.getMetrics()));
        }
        return query;
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
