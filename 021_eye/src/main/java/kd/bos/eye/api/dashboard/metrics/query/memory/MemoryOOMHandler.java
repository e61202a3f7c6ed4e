/*
 * Builds a table of out-of-memory totals per instance over a requested time range. query reads the
 * time range and the optional app name and instance id filters from the parameter, and limits the
 * search to the OOM metric. It then sends an Elasticsearch request whose only output is a terms
 * aggregation by instance id, with a sum of the OOM field under each bucket. Each bucket becomes
 * one row of app name, instance and total, stored under the keys "1", "2" and so on, next to a
 * fixed three-column legend. Any exception is logged and the rows built up to that point are
 * returned.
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
import org.elasticsearch.search.aggregations.metrics.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class MemoryOOMHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * Cell template: the literal word value is replaced by the count, so the number shows in red.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";
    private static final String TABLE_TD_TMP_KEY = "value";

    /**
     * Column headers, in the same order as the three cells each row adds.
     */
    private static final List<String> TABLE_LEND = Arrays.asList("应用名", "实例", "OOM次数");

    /**
     * The placeholder instanceId appears in both the title attribute and the text, so one
     * replaceAll puts the value in both the visible text and the tooltip.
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
            // unfiltered. A non-String value fails the cast, and the catch below turns that into
            // an empty table.
            String appName = (String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);

            MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.oom");

            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.oom");
            includes.add("timestamp");
            includes.add("ip");
            includes.add("instanceId");
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            condition.setPageSize(0);
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));

            /* Aggregations Search */
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Size 0 makes the search return no documents, only aggregation results. The exact
            // total hit count that trackTotalHits requests is not read here.
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("oom");
            // Bucketing on the keyword subfield puts each exact instance id in its own bucket. The
            // size caps how many instances come back.
            termsBuilder.field(INSTANCE_KEY + ".keyword");
            termsBuilder.size(10000);

            // For each instance, the sum adds up every OOM sample value in the range, which gives
            // the total shown in the row.
            SumAggregationBuilder sumAggregationBuilder = AggregationBuilders.sum("count").field("kd.metrics.jvm.oom");

            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            builderSub.addAggregator(sumAggregationBuilder);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);

            //解析结果：
            Terms terms = response.getAggregations().get("oom");
            // Rows are keyed from 1 in bucket order. yData is a HashMap and keeps no order, so
            // these keys are what carry it.
            int i = 1; // table order
            for (Terms.Bucket bucket : terms.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // The app name is everything before the last hyphen, so "order-svc-3" gives
                // "order-svc". An id with no hyphen makes lastIndexOf return -1, and substring
                // then throws. That ends the loop through the catch, and the rows already added
                // are kept.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                Aggregation countAggregation = maps.get("count");
                // The double sum is narrowed to float and then passed to MetricsUtils.floatToInt
                // to get the integer text for the cell.
                double minCountVal = ((ParsedSum) maps.get("count")).value();

                // single row info
                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));
                String countStr = String.valueOf(MetricsUtils.floatToInt((float) minCountVal));
                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                list.add(td2);
                yData.put(String.valueOf(i), list);
                i++;
            }
        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }

        // The legend is set even when there are no rows, so the result always carries the column
        // headers.
        extChartData.setyData(yData);
        extChartData.setLegend(TABLE_LEND);
        return extChartData;
    }
}
