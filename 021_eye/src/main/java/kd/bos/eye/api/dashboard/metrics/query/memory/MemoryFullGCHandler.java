/*
 * Builds a table of full-GC activity per instance over the caller's time range. query filters the
 * metrics indices by an optional appName and instanceId. It asks Elasticsearch for a terms
 * aggregation on instance id, with the min and max of the PS-MarkSweep count and time fields in
 * each bucket. Both fields are treated as cumulative counters, so max minus min gives the
 * collections and milliseconds inside the range. Each bucket becomes one row of app name,
 * instance, count, time and average, keyed by its 1-based position, and on an exception the rows
 * built so far are kept.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedMin;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * memory详细监控
 */
public class MemoryFullGCHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    /**
     * The literal word value is the placeholder that TABLE_TD_TMP_KEY replaces.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";
    /**
     * This is the same cell with a 毫秒 suffix, so a time of 300 renders as 300毫秒.
     */
    private static final String TABLE_TD_TMP_TIME = "<span style='color:red;'>value毫秒</span>";
    private static final String TABLE_TD_TMP_KEY = "value";
    private static final String ZERO_KEY = "0";
    private static final String ONE_KEY = "1";

    /**
     * Column titles, in the same order as the five cells each row list receives.
     */
    private static final List<String> TABLE_LEND = Arrays.asList("应用名", "实例","次数","最大耗时","平均耗时");
    /**
     * The word instanceId appears twice, as tooltip title and as visible text, and replaceAll with
     * INSTANCE_KEY fills both.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();

        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();
        try {
            String appName = (String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);
            // Only non-empty filters are set on the condition. The metric name, field list, page
            // size and time range below are set on every call.
            final MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.gc.PS-MarkSweep.count");
            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.gc.PS-MarkSweep.count");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add(INSTANCE_KEY);
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            condition.setPageSize(0);
            // The caller's start and end strings are converted by the condition's own
            // stringToDate.
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // 只取聚合结果，不返回明细
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            // Creates one bucket per distinct instanceId.keyword value, up to 10000. Buckets come
            // back in the terms aggregation's default order, highest document count first.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("fullGC")
                    .field("instanceId.keyword");
            termsBuilder.size(10000);
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            MaxAggregationBuilder maxCount = AggregationBuilders.max("maxCount")
                    .field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MinAggregationBuilder minCount = AggregationBuilders.min("minCount")
                    .field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MaxAggregationBuilder maxTime = AggregationBuilders.max("maxTime")
                    .field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            MinAggregationBuilder minTime = AggregationBuilders.min("minTime")
                    .field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            // The four sub-aggregations are read back by name, so the order in which they are
            // added does not matter.
            builderSub.addAggregator(minTime);
            builderSub.addAggregator(maxCount);
            builderSub.addAggregator(minCount);
            builderSub.addAggregator(maxTime);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            // The DAO applies the condition and runs this builder. Only the aggregation part of
            // the response is read.
            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);
            Terms terms = response.getAggregations().get("fullGC");

            String gcCountInstance = ZERO_KEY;
            String gcMaxTimeInstance = ZERO_KEY;
            String gcAvgTimeInstance = ZERO_KEY;
            int i = 1;
            for (Terms.Bucket bucket : terms.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // The application name is the instance id up to its last hyphen, so svc-a-7 gives
                // svc-a. An id without a hyphen makes substring throw, which ends the loop through
                // the outer catch and keeps the earlier rows.
                String appNameVal = instId.substring(0,instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                Aggregation minCountAgg = maps.get("minCount");
                double minCountVal = ((ParsedMin) maps.get("minCount")).value();
                double maxCountVal = ((ParsedMax) maps.get("maxCount")).value();
                double maxTimeVal = ((ParsedMax) maps.get("maxTime")).value();
                double minTimeVal = ((ParsedMin) maps.get("minTime")).value();
                // Each value is narrowed to float before MetricsUtils.floatToInt converts it to an
                // int.
                int minTimeValInt = MetricsUtils.floatToInt((float)minTimeVal);
                int minCountValInt = MetricsUtils.floatToInt((float)minCountVal);
                int maxCountValInt = MetricsUtils.floatToInt((float)maxCountVal);
                int maxTimeValInt = MetricsUtils.floatToInt((float)maxTimeVal);

                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY,appNameVal));
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY,instId));

                // Worked example: min count 10, max count 13, min time 400 and max time 700 give a
                // count of 3, a time of 300 and an average of 300 / 3 = 100 by integer division.
                String countStr = String.valueOf(maxCountValInt-minCountValInt);
                // The time field is cumulative too, so time spent in the window is max minus min.
                int gcCount = maxCountValInt - minCountValInt;
                String maxTimeStr = String.valueOf(maxTimeValInt - minTimeValInt);
                // The gcCount guard keeps the division from running when no collection happened in
                // the range.
                String avgTimeStr = String.valueOf(gcCount > 0 ? (maxTimeValInt - minTimeValInt) / gcCount : 0);

                // When no collection happened in the range, both time cells are forced to 0.
                if(ZERO_KEY.equals(countStr)
                ){
                    maxTimeStr = ZERO_KEY;
                    avgTimeStr = ZERO_KEY;
                }
                // With exactly one collection the division already gives the total. Copying the
                // string keeps the two cells identical.
                if(ONE_KEY.equals(countStr)
                ){
                   avgTimeStr = maxTimeStr;
                }

                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY,countStr);
                String td3 = TABLE_TD_TMP_TIME.replaceAll(TABLE_TD_TMP_KEY,maxTimeStr);
                String td4 = TABLE_TD_TMP_TIME.replaceAll(TABLE_TD_TMP_KEY,avgTimeStr);
                list.add(td2);
                list.add(td3);
                list.add(td4);
                // Rows are keyed 1, 2, 3 and so on in bucket order. yData is a HashMap, so readers
                // must go by key rather than by iteration order.
                yData.put(String.valueOf(i),list);
                i++;
            }

        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }
        // Data and legend are set even after a failure, so the table header is returned in every
        // case.
        extChartData.setyData(yData);
        extChartData.setLegend(TABLE_LEND);
        return extChartData;
    }

}
