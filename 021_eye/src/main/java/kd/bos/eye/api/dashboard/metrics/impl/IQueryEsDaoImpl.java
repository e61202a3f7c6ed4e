/*
 * Answers armor link data questions from the daily armorlinkdata indexes. Every query goes through
 * filter (time range, app, instance) and search (index names from prefix and range). Series come
 * from raw hits grouped per minute in memory by perMinute; single values come from one sum or
 * average aggregation. filter and search are package-visible so the metrics DAO reuses them.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.api.dashboard.es.AbstractEsCondition;
import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Armor (flow control) link data of the daily "&lt;cluster&gt;-armorlinkdata-" indexes: request
 * totals, response times and throughput, per minute or over the whole range.
 */
public class IQueryEsDaoImpl implements IQueryEsDao {

    /**
     * Field names in the link data documents; each also names the aggregation built on it.
     */
    private static final String AVERAGE_RT = "averageRt";
    private static final String TOTAL_QPS = "totalQps";
    private static final String SUCCESS_QPS = "successQps";

    @Override
    public List<AverageRt> queryAvgRt(ArmorCondition condition) {
        List<AverageRt> list = new ArrayList<>();
        // Per minute the mean is sum divided by count: values 10 and 30 in one minute give [40, 2]
        // and 20. The count is always at least 1, because an entry is only created when a value is
        // added.
        for (Map.Entry<String, double[]> e : perMinute(condition, AVERAGE_RT).entrySet()) {
            AverageRt rt = new AverageRt();
            rt.setTimeStr(e.getKey());
            rt.setAverageRt(e.getValue()[0] / e.getValue()[1]);
            list.add(rt);
        }
        return list;
    }

    @Override
    public List<Throughput> queryThroughput(ArmorCondition condition) {
        List<Throughput> list = new ArrayList<>();
        // Throughput adds successQps over the documents of a minute rather than averaging them: 5
        // and 7 give 12.
        for (Map.Entry<String, double[]> e : perMinute(condition, SUCCESS_QPS).entrySet()) {
            Throughput t = new Throughput();
            t.setTimeStr(e.getKey());
            t.setThroughput(e.getValue()[0]);
            list.add(t);
        }
        return list;
    }

    @Override
    public Double queryTotalRequest(ArmorCondition condition) {
        // Total requests is the sum of totalQps over every matching document.
        return aggregate(condition, TOTAL_QPS, true);
    }

    @Override
    public Double queryAvgRtVal(ArmorCondition condition) {
        // A plain mean of the per-document averageRt values, not weighted by each document's
        // request count.
        return aggregate(condition, AVERAGE_RT, false);
    }

    @Override
    public Double queryThroughputVal(ArmorCondition condition) {
        // Mean of successQps over the matching documents, unlike the per-minute series, which
        // sums.
        return aggregate(condition, SUCCESS_QPS, false);
    }

    /**
     * Sum (or average) of a field over the range; 0 when nothing matches.
     */
    private Double aggregate(ArmorCondition condition, String field, boolean sum) {
        // Size 0 returns no hits, only the aggregation.
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(filter(condition));
        // The aggregation is named after the field so it can be read back by the same name.
        source.aggregation(sum ? AggregationBuilders.sum(field).field(field) : AggregationBuilders.avg(field).field(field));
        SearchResponse response = search(condition, source);
        if (response.getAggregations() == null) {
            return 0D;
        }
        // An average over no documents is NaN, so NaN and infinity both become 0, while a sum over
        // none is already 0.
        double value = ((NumericMetricsAggregation.SingleValue) response.getAggregations().get(field)).value();
        return Double.isNaN(value) || Double.isInfinite(value) ? 0D : value;
    }

    /**
     * Sum and count of a field per minute ("HH:mm"), in time order.
     */
    private Map<String, double[]> perMinute(ArmorCondition condition, String field) {
        // At most 10000 hits are read. Ascending order means any truncation drops the latest
        // documents, and only the timestamp and the field are fetched.
        SearchSourceBuilder source = new SearchSourceBuilder().size(10000).query(filter(condition))
                .sort(ArmorCondition.FILED_TIMESTAMP, SortOrder.ASC)
                .fetchSource(new String[]{ArmorCondition.FILED_TIMESTAMP, field}, new String[0]);
        SearchResponse response = search(condition, source);
        // TreeMap sorts keys as text; with year first and zero-padded fields, "yyyy-MM-dd HH:mm"
        // text order is time order.
        Map<String, double[]> map = new TreeMap<>();
        if (response.getHits() == null) {
            return map;
        }
        // A new formatter per call, as SimpleDateFormat is not thread-safe; it uses the JVM's
        // default time zone, so minute keys follow server local time.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> doc = hit.getSourceAsMap();
            Object time = doc.get(ArmorCondition.FILED_TIMESTAMP);
            Object val = doc.get(field);
            // Documents missing either value are skipped and not counted, so they do not pull a
            // mean toward zero.
            if (time == null || val == null) {
                continue;
            }
            // Documents at second 10 and second 50 of the same minute share one key and one
            // accumulator: slot 0 is the sum, slot 1 the count.
            double[] acc = map.computeIfAbsent(minute.format(new Date(Long.parseLong(String.valueOf(time)))), k -> new double[2]);
            acc[0] += Double.parseDouble(String.valueOf(val));
            acc[1]++;
        }
        return map;
    }

    private static BoolQueryBuilder filter(ArmorCondition condition) {
        return filter(condition, condition.getAppName(), condition.getInstanceId());
    }

    /**
     * The condition's time range (timestamp), and appName and instanceId when given.
     */
    static BoolQueryBuilder filter(AbstractEsCondition condition, String appName, String instanceId) {
        // Only filter clauses are added, so matching does no scoring.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // Both bounds are inclusive epoch milliseconds; start or end being null throws here.
        query.filter(QueryBuilders.rangeQuery(ArmorCondition.FILED_TIMESTAMP)
                .gte(condition.getStart().getTime()).lte(condition.getEnd().getTime()));
        if (StringUtils.isNotEmpty(appName)) {
            // The keyword subfield gives an exact, case-sensitive match. An empty app or instance
            // adds no clause, which selects all of them.
            query.filter(QueryBuilders.termQuery(ArmorCondition.FILED_APP_NAME + ".keyword", appName));
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            query.filter(QueryBuilders.termQuery(ArmorCondition.FILED_INSTANCE_ID + ".keyword", instanceId));
        }
        return query;
    }

    /**
     * Searches the condition's daily indexes (missing ones ignored) with a client of its own, which
     * closes itself after the call.
     */
    static SearchResponse search(AbstractEsCondition condition, SearchSourceBuilder source) {
        // Index names come from the prefix and the time range, one per day the range touches.
        String[] indices = MetricsUtils.getIndices(condition.getIndexPre(), condition.getStart(), condition.getEnd());
        // Ignore unavailable and allow no indices: a day with no index is skipped, and a range
        // with none returns an empty result instead of failing; wildcard expansion is off.
        SearchRequest request = new SearchRequest(indices).source(source).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        IDashboardEsClient client = new DashboardEsClientImpl();
        return client.search(request, RequestOptions.DEFAULT);
    }
}
