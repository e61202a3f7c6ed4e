/*
 * Reports heap usage for an application or instance as one percentage plus a count of distinct
 * hosts. query reads appName and instanceId from the extension parameters and passes them to
 * getData. getData searches the cluster's metrics indices for samples from the last 30 seconds,
 * sums heap used and heap max over all of them, and rounds their ratio up to a whole percent.
 * getData returns an empty map when the search throws, returns a non-200 status or finds no hits.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * memory详细监控
 */
public class MemoryAvgLoadMetricsHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(MemoryAvgLoadMetricsHandler.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APP_NAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";

    /**
     * 集群监控指标索引簇
     */
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * These are the only source fields fetched per hit, and they are exactly the ones getData
     * reads.
     */
    private static String[] includeFieldsResult = new String[]{"ip", "kd.metrics.jvm.memory.heap.used", "kd.metrics.jvm.memory.heap.max"};

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        String usedPercent = "";
        String redisInstance = "";
        String instance = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            Map<String,String> dataMap = getData((String) parameter.getExtensionParameter().get(APP_NAME_KEY),(String) parameter.getExtensionParameter().get(INSTANCE_KEY));
            // When getData returns an empty map, the text is set to null and the unit below reads
            // %(null).
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            textChartData.setUnit("%(" + dataMap.get(UNIT_TEXT)+ ")");
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        return textChartData;

    }



    private Map<String,String> getData(String appName, String instanceId) {
        Map<String, String> map = new HashMap<>();
        IDashboardEsClient esClient = new DashboardEsClientImpl();

        // Index names start with the lower-cased cluster name followed by -metrics-.
        // MetricsUtils.getIndices turns that prefix and the 30-second window into the list of
        // indices to search.
        String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
        Calendar now = Calendar.getInstance();
        Date end = now.getTime();
        now.add(Calendar.SECOND,-30);
        Date start = now.getTime();
        String[] index = MetricsUtils.getIndices(indexPre,start,end);


        // 2.构建查询请求对象，指定查询的索引
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index);

        // 3.构建查询的请求体
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // 设置最大结果集大小10000条
        sourceBuilder.size(10000);
        sourceBuilder.trackTotalHits(true);
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        //组装查询条件
        if(StringUtils.isNotEmpty(instanceId)){
            boolQuery.must(QueryBuilders.matchPhraseQuery("instanceId.keyword", instanceId));
        }
        if (StringUtils.isNotEmpty(appName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("appName.keyword", appName));
        }
        // 时间
        boolQuery.filter(QueryBuilders.rangeQuery("timestamp").gte(start.getTime()).lte(end.getTime()));

        String[] excludeFieldsResult = new String[]{};

        sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
        // fromOptions(true, true, false, false) ignores index names that do not exist and allows
        // the list to resolve to none, so a missing index yields no hits instead of an error.
        // Wildcards are not expanded.
        searchRequest
                .source(sourceBuilder)
                .indices(index)
                .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        // The filter is attached after source was set and still takes effect, because the request
        // holds this same builder. There is no query, so the post filter alone narrows the
        // returned hits.
        sourceBuilder.postFilter(boolQuery);
        SearchResponse searchResponse;
        // 4.执行客户端的search查询
        try {
            int oneG = 1024*1024*1024;
            searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            if (searchResponse.status().getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                if (searchHits.length > 0) {
                    // Sums run across all hits and each sample counts once, so an instance that
                    // reported twice in the window weighs twice.
                    double totalUsed = 0L;
                    double totalMax = 0L;
                    double avg = 0;
                    Set<String> ipSet = new HashSet<>(20);
                    for (SearchHit hit : searchHits) {
                        Map<String, Object> data = hit.getSourceAsMap();
                        double used = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.used").toString());
                        totalUsed += used;
                        double max = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.max").toString());
                        totalMax += max;
                        String instanceIp = (String) data.get("ip");
                        ipSet.add(instanceIp);
                    }
                    // The result is a ratio of sums, not a mean of per-sample percentages. Samples
                    // of 512 MB and 256 MB used, each against 1024 MB max, give 768/2048 = 37.5,
                    // which RoundingMode.UP at scale 0 turns into 38. If the summed max is zero
                    // the quotient is not finite, BigDecimal.valueOf throws NumberFormatException,
                    // and the catch below leaves the map empty.
                    BigDecimal usagebg = BigDecimal.valueOf((totalUsed/totalMax)*100).setScale(0,RoundingMode.UP);
                    map.put(PERCENT_INTEGER_KEY, String.valueOf(usagebg.intValue()));

                    // The count shown as 个实例 comes from distinct IP strings, not distinct instance
                    // ids.
                    map.put(UNIT_TEXT,ipSet.size()+"个实例");
                }

            }
        } catch (Exception e) {
            log.error(e);
        }
        return map;
    }
}
