package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Node metrics in the daily metric indexes of the monitoring storage.
 */
public class IMetricsEsDaoImpl implements IMetricsEsDao {

    private static final String TIMESTAMP = "timestamp";

    @Override
    public SearchResponse queryMetricsRange(MetricsCondition condition, SearchSourceBuilder sourceBuilder) {
        sourceBuilder.query(filter(condition));
        return search(request(condition, sourceBuilder), RequestOptions.DEFAULT);
    }

    @Override
    public List<MetricsResultData> queryMetricsRange(MetricsCondition condition) {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.size(condition.getPageSize());
        sourceBuilder.sort(TIMESTAMP, SortOrder.ASC);
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("appName", "instanceId", "ip", TIMESTAMP));
        if (condition.getIncludeFieldsResult() != null) {
            fields.addAll(Arrays.asList(condition.getIncludeFieldsResult()));
        }
        sourceBuilder.fetchSource(fields.toArray(new String[0]), new String[0]);
        SearchResponse response = queryMetricsRange(condition, sourceBuilder);
        List<MetricsResultData> list = new ArrayList<>();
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
            data.setTimestamp(time == null ? 0L : Long.parseLong(String.valueOf(time)));
            Object val = source.get(condition.getMetrics());
            data.setVal(val == null ? 0D : Double.parseDouble(String.valueOf(val)));
            list.add(data);
        }
        return list;
    }

    private static BoolQueryBuilder filter(MetricsCondition condition) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        query.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(condition.getStart().getTime()).lte(condition.getEnd().getTime()));
        if (StringUtils.isNotEmpty(condition.getAppName())) {
            query.filter(QueryBuilders.termQuery("appName.keyword", condition.getAppName()));
        }
        if (StringUtils.isNotEmpty(condition.getInstanceId())) {
            query.filter(QueryBuilders.termQuery("instanceId.keyword", condition.getInstanceId()));
        }
        if (StringUtils.isNotEmpty(condition.getMetrics())) {
            query.filter(QueryBuilders.existsQuery(condition.getMetrics()));
        }
        return query;
    }

    private static SearchRequest request(MetricsCondition condition, SearchSourceBuilder sourceBuilder) {
        String[] indices = MetricsUtils.getIndices(condition.getIndexPre(), condition.getStart(), condition.getEnd());
        return new SearchRequest(indices).source(sourceBuilder)
                .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Each search has a client of its own, which closes itself after the call.
     */
    private static SearchResponse search(SearchRequest request, RequestOptions options) {
        IDashboardEsClient client = new DashboardEsClientImpl();
        return client.search(request, options);
    }
}
