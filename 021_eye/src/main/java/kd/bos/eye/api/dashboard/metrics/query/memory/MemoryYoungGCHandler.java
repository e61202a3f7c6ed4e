/*
 * Builds a per-instance table of PS Scavenge (young generation) collection counts and times over a
 * requested time range. query filters by the optional app name and instance id. It then sends an
 * Elasticsearch request with a terms aggregation by instance id, plus min and max sub-aggregations
 * on the cumulative count and time fields. In each bucket, max minus min gives the collections and
 * milliseconds in the range, and the average per collection follows from those. Rows of five cells
 * are keyed "1", "2" and so on beside a matching legend, and any exception is logged with the rows
 * built so far returned.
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

public class MemoryYoungGCHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryYoungGCHandler.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";

    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";
    /**
     * Same red template as the count cell, with a milliseconds suffix, used for both duration
     * cells.
     */
    private static final String TABLE_TD_TMP_TIME = "<span style='color:red;'>value" + "毫秒</span>";
    private static final String TABLE_TD_TMP_KEY = "value";
    /**
     * The count text is compared with these two strings to special-case ranges with zero or one
     * collection.
     */
    private static final String ZERO_KEY = "0";
    private static final String ONE_KEY = "1";

    /**
     * Five headers matching, in order, the five cells each row adds.
     */
    private static final List<String> TABLE_LEND = Arrays.asList("应用名", "实例", "YoungGC次数", "YoungGC最大耗时", "YoungGC平均耗时");

    /**
     * The placeholder instanceId sits in both the title and the text, so one replaceAll fills the
     * tooltip and the visible label.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();

        /** Set query condition **/
        try {
            // Both filters are optional, and an absent or empty value leaves that field
            // unfiltered.
            String appName = (String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);

            MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.gc.PS-Scavenge.count");

            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.gc.PS-Scavenge.count");
            includes.add("timestamp");
            includes.add("ip");
            includes.add("instanceId");
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            condition.setPageSize(0);
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));

            /** Aggregations Search **/
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // No documents are fetched; only the aggregation results are read.
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            // Each exact instance id from the keyword subfield forms one bucket, capped at 10000
            // instances.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("youngGC").field(INSTANCE_KEY + ".keyword");
            termsBuilder.size(10000);

            // Min and max of the count field are collected so their difference gives the
            // collections in the range. The time field is cumulative too, so its min and max give the
            // time spent in the range.
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            MaxAggregationBuilder maxCount = AggregationBuilders.max("maxCount").field("kd.metrics.jvm.gc.PS-Scavenge.count");
            MinAggregationBuilder minCount = AggregationBuilders.min("minCount").field("kd.metrics.jvm.gc.PS-Scavenge.count");
            MaxAggregationBuilder maxTime = AggregationBuilders.max("maxTime").field("kd.metrics.jvm.gc.PS-Scavenge.time");
            MinAggregationBuilder minTime = AggregationBuilders.min("minTime").field("kd.metrics.jvm.gc.PS-Scavenge.time");
            // Sub-aggregations are looked up by name below, so the order they are added in has no
            // effect.
            builderSub.addAggregator(minTime);
            builderSub.addAggregator(maxCount);
            builderSub.addAggregator(minCount);
            builderSub.addAggregator(maxTime);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);
            // Parse response
            Terms terms = response.getAggregations().get("youngGC");
            int i = 1; // table order
            for (Terms.Bucket bucket : terms.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // The app name is the instance id up to its last hyphen, so "order-svc-3" gives
                // "order-svc". An id without a hyphen throws here, which ends the loop through the
                // catch.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                Aggregation minCountAggregation = maps.get("minCount");
                double minCountVal = ((ParsedMin) maps.get("minCount")).value();
                double maxCountVal = ((ParsedMax) maps.get("maxCount")).value();
                double maxTimeVal = ((ParsedMax) maps.get("maxTime")).value();
                // Each min and max is narrowed to float and converted by MetricsUtils.floatToInt,
                // so the differences below are taken on integers.
                int minTimeValInt = MetricsUtils.floatToInt((float) ((ParsedMin) maps.get("minTime")).value());

                int minCountValInt = MetricsUtils.floatToInt((float) minCountVal);
                int maxCountValInt = MetricsUtils.floatToInt((float) maxCountVal);
                int maxTimeValInt = MetricsUtils.floatToInt((float) maxTimeVal);

                // single row info
                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));

                // Example: minCount 120 and maxCount 135 give 15 collections. minTime 4000 and
                // maxTime 4600 give 600, the milliseconds spent in the range, which fill the
                // fourth column.
                String countStr = String.valueOf(maxCountValInt - minCountValInt);
                int gcCount = maxCountValInt - minCountValInt;
                String maxTimeStr = String.valueOf(maxTimeValInt - minTimeValInt);
                // Integer division truncates, so 600/15 gives 40 and 610/15 also gives 40. The
                // guard avoids dividing by zero when there were no collections.
                String avgTimeStr = String.valueOf(gcCount > 0 ? (maxTimeValInt - minTimeValInt) / gcCount : 0);

                // With no collections in the range, both time cells are forced to 0 whatever the
                // time field did.
                if (ZERO_KEY.equals(countStr)) {
                    maxTimeStr = ZERO_KEY;
                    avgTimeStr = ZERO_KEY;
                }
                // With a single collection, that collection accounts for all the time, so the
                // average equals the total.
                if (ONE_KEY.equals(countStr)) {
                    avgTimeStr = maxTimeStr;
                }
                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                String td3 = TABLE_TD_TMP_TIME.replaceAll(TABLE_TD_TMP_KEY, maxTimeStr);
                String td4 = TABLE_TD_TMP_TIME.replaceAll(TABLE_TD_TMP_KEY, avgTimeStr);

                list.add(td2);
                list.add(td3);
                list.add(td4);
                // Rows are keyed from 1 in bucket order, because the HashMap itself keeps no
                // order.
                yData.put(String.valueOf(i), list);
                i++;
            }
        } catch (Exception e) {
            log.error("Count youngGC query error={}", e.getMessage());
        }

        // The legend is always set, so even an empty result carries the five column headers.
        extChartData.setyData(yData);
        extChartData.setLegend(TABLE_LEND);
        return extChartData;
    }
}
