/*
 * Reads and writes monitoring data in Elasticsearch through one high-level REST client, built in
 * the constructor from ElasticsearchConfig. Writes turn insert requests into one bulk request,
 * sent synchronously or asynchronously, and failures are only logged. Queries find the daily
 * indices of a date range through ElasticsearchClient.getIndices and build a bool filter of time
 * range and exact terms. They then either aggregate nested terms buckets with duration statistics
 * (groupStats, collect) or return a sorted page of documents (page), while queryByScroll streams
 * larger result sets in batches. Search errors are logged and give empty results rather than
 * exceptions.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.govern.SearcherCondition;
import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchInsertStorageRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 基于es高水平rest客户端的存储读写: 按日期后缀的索引写入、统计查询和历史索引清理
 */
public class HighLevelAccessClient implements ElasticsearchClient {

    private static final Log logger = LogFactory.getLog(HighLevelAccessClient.class);

    /**
     * Time field of topology, metric and armor-link documents, compared against epoch milliseconds
     * by filter.
     */
    private static final String TIMESTAMP = "timestamp";
    /**
     * Duration field averaged and maximised in every leaf bucket of groupStats.
     */
    private static final String DURATION = "durationMicros";
    /** 003's TopologyReporter stores the type of the called node ("MService" or "component") here */
    private static final String NODE_TYPE = "destServiceType";
    /** the time that 003's APICallReporter sets on each API call */
    private static final String API_CALL_TIME = "collectionTime";
    /**
     * Bucket limit for every terms aggregation; groups beyond the first 1000 of a level are not
     * returned.
     */
    private static final int GROUP_SIZE = 1000;
    /**
     * Each scroll context is kept open for one minute between consecutive scroll calls.
     */
    private static final String SCROLL_KEEP_ALIVE = "1m";

    private final RestHighLevelClient client;

    public HighLevelAccessClient(ElasticsearchConfig config) {
        client = new RestHighLevelClient(restClientBuilder(config));
    }

    /**
     * 按配置建立连接: 有用户名时用basic认证, https时以证书(pkcs12/jks)为信任库
     */
    public static RestClientBuilder restClientBuilder(ElasticsearchConfig config) {
        // Connects to a single host; the schema (http or https) comes from the config.
        RestClientBuilder builder = RestClient.builder(new HttpHost(config.getIp(), config.getPort(), config.getSchema()));
        builder.setHttpClientConfigCallback(http -> {
            // Credentials apply to any host and realm, and are set only when a user name is given.
            if (StringUtils.isNotEmpty(config.getUserName())) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUserName(), config.getPassword()));
                http.setDefaultCredentialsProvider(credentials);
            }
            // Without a certificate path the SSL context is left as the builder's own.
            if ("https".equals(config.getSchema()) && StringUtils.isNotEmpty(config.getCertPath())) {
                http.setSSLContext(sslContext(config));
            }
            return http;
        });
        return builder;
    }

    /**
     * Loads the certificate file as a key store used only as trust material. Paths ending in .jks
     * are read as JKS and all others as PKCS12; a null password loads the store without an
     * integrity check.
     */
    private static SSLContext sslContext(ElasticsearchConfig config) {
        String path = config.getCertPath();
        char[] pwd = config.getCertPassword() == null ? null : config.getCertPassword().toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance(path.endsWith(".jks") ? "JKS" : "PKCS12");
            store.load(in, pwd);
            return SSLContexts.custom().loadTrustMaterial(store, null).build();
        } catch (Exception e) {
            throw new IllegalStateException("elasticsearch certificate load error: " + path, e);
        }
    }

    /**
     * Sends the requests as one blocking bulk call; request errors and per-item failures are only
     * logged, so callers never see an exception.
     */
    @Override
    public void execute(List<StorageRequest> storageRequests) {
        BulkRequest bulk = toBulk(storageRequests);
        // An empty bulk is never sent, for example when the list held no
        // ElasticsearchInsertStorageRequest.
        if (bulk.numberOfActions() == 0) {
            return;
        }
        try {
            logFailures(client.bulk(bulk, RequestOptions.DEFAULT));
        } catch (Exception e) {
            logger.warn("elasticsearch bulk error", e);
        }
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        // Same as execute but returns at once; the listener later logs per-item failures or the
        // request error.
        BulkRequest bulk = toBulk(storageRequests);
        if (bulk.numberOfActions() == 0) {
            return;
        }
        client.bulkAsync(bulk, RequestOptions.DEFAULT, new ActionListener<BulkResponse>() {
            @Override
            public void onResponse(BulkResponse response) {
                logFailures(response);
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn("elasticsearch async bulk error", e);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static BulkRequest toBulk(List<StorageRequest> storageRequests) {
        BulkRequest bulk = new BulkRequest();
        for (StorageRequest request : storageRequests) {
            if (request instanceof ElasticsearchInsertStorageRequest) {
                ElasticsearchInsertStorageRequest insert = (ElasticsearchInsertStorageRequest) request;
                IndexRequest index = new IndexRequest(insert.getIndex()).source(insert.getSource());
                if (insert.getType() != null) {
                    index.type(insert.getType());
                }
                bulk.add(index);
            }
        }
        return bulk;
    }

    /**
     * Logs the combined failure message when any item failed; the other items stay written.
     */
    private static void logFailures(BulkResponse response) {
        if (response.hasFailures()) {
            logger.warn("elasticsearch bulk failures: " + response.buildFailureMessage());
        }
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date fromDate, Date toDate, String nodeType) {
        return groupStats(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, TIMESTAMP, terms(NODE_TYPE, nodeType),
                "srcService", "descService");
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date fromDate, Date toDate, String nodeType) {
        return groupStats(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, TIMESTAMP, terms(NODE_TYPE, nodeType),
                "srcServiceInstanceId", "descServiceInstanceId");
    }

    /**
     * 删除本集群日期早于(今天-days)天的索引
     */
    @Override
    public void clearHistoryData(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        // oldest is the cut-off as yyyy-MM-dd. The format is fixed-width and zero-padded, so plain
        // string comparison orders dates.
        String oldest = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        try {
            // Lists only this cluster's indices by name prefix; the cat API answers a JSON array
            // of objects holding just the index name.
            Request cat = new Request("GET", "/_cat/indices/" + Constant.CLUSTER_NAME + "-*");
            cat.addParameter("format", "json");
            cat.addParameter("h", "index");
            JSONArray rows = JSON.parseArray(EntityUtils.toString(client.getLowLevelClient().performRequest(cat).getEntity()));
            List<String> expired = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                String index = rows.getJSONObject(i).getString("index");
                // A name needs a prefix before its ten-character date suffix, and names without a
                // yyyy-MM-dd suffix are never deleted. With days 7, an index ending eight days
                // back sorts before oldest and is collected, while one ending exactly seven days
                // back is equal and kept.
                if (index.length() > 10) {
                    String date = index.substring(index.length() - 10);
                    if (date.matches("\\d{4}-\\d{2}-\\d{2}") && date.compareTo(oldest) < 0) {
                        expired.add(index);
                    }
                }
            }
            if (!expired.isEmpty()) {
                // All expired indices go in one delete request; any failure, including one from
                // the listing, is only logged.
                client.indices().delete(new DeleteIndexRequest(expired.toArray(new String[0])), RequestOptions.DEFAULT);
                logger.info("elasticsearch history indices deleted: " + expired);
            }
        } catch (Exception e) {
            logger.warn("elasticsearch clear history data error", e);
        }
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date fromDate, Date toDate, String apiName, String apiType) {
        Map<String, Object> filters = terms("signature", apiName);
        filters.putAll(terms("type", apiType));
        Map<String, Map<String, Object>> stats = new LinkedHashMap<>();
        // 021's APICallHandler reads each API's type and its time (the average duration)
        for (Map<String, Object> row : groupStats(Constant.API_CALL_DATA, fromDate, toDate, API_CALL_TIME, filters, "signature", "type")) {
            row.put("time", row.get("avgDuration"));
            // When one signature has rows for several types, each put replaces the earlier row, so
            // the map holds the last type's statistics.
            stats.put(String.valueOf(row.get("signature")), row);
        }
        return stats;
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date fromDate, Date toDate, String apiName) {
        return groupStats(Constant.API_CALL_DATA, fromDate, toDate, API_CALL_TIME, terms("signature", apiName), "appName");
    }

    /**
     * param: from/to(Date或毫秒), resource; 按资源汇总通过、阻塞、成功、异常数
     */
    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> param) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String[] indices = ElasticsearchClient.getIndices(toDate(param.get("from")), toDate(param.get("to")), Constant.ARMOR_LINK_DATA);
        // Groups by the resource keyword, up to 1000 resources; each bucket sums the four qps
        // fields and averages averageRt.
        TermsAggregationBuilder byResource = AggregationBuilders.terms("resource").field("resource.keyword").size(GROUP_SIZE);
        for (String field : new String[]{"passQps", "blockQps", "successQps", "exceptionQps"}) {
            byResource.subAggregation(AggregationBuilders.sum(field).field(field));
        }
        byResource.subAggregation(AggregationBuilders.avg("averageRt").field("averageRt"));
        // size 0 returns aggregations only; the resource filter is exact and is dropped when
        // absent or empty.
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).aggregation(byResource)
                .query(filter(toDate(param.get("from")), toDate(param.get("to")), TIMESTAMP, terms("resource", param.get("resource"))));
        SearchResponse response = search(indices, source);
        // No matching index or a failed search gives an empty map.
        if (response == null || response.getAggregations() == null) {
            return result;
        }
        for (Terms.Bucket bucket : ((Terms) response.getAggregations().get("resource")).getBuckets()) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Every sub-aggregation is single-valued, so its name maps straight to its number. Two
            // documents of resource r with passQps 3 and 5 give r -> passQps 8.0, count 2.
            bucket.getAggregations().asList().forEach(a -> row.put(a.getName(), ((NumericMetricsAggregation.SingleValue) a).value()));
            row.put("count", bucket.getDocCount());
            result.put(bucket.getKeyAsString(), row);
        }
        return result;
    }

    /**
     * param: pageNo(从1起)、pageSize, 其余为精确匹配的字段; 按开始时间倒序
     */
    @Override
    public Map<String, Object> traceList(Date fromDate, Date toDate, Map<String, String> param) {
        // Works on a copy, so the caller's map is left as it was.
        Map<String, Object> filters = new HashMap<>(param);
        // the range of 021's TraceHandlerV2 (startDate/endDate, from/to) is given by the dates, not a field
        filters.keySet().removeAll(List.of("startDate", "endDate", "from", "to"));
        // A pageNo below 1 counts as 1, and non-numeric paging values throw NumberFormatException.
        // With pageNo 3 and pageSize 20 the page starts at offset 40.
        int pageNo = Math.max(1, parseInt(filters.remove("pageNo"), 1));
        int pageSize = parseInt(filters.remove("pageSize"), 20);
        // The system property named by Constant.SWORD_INDEX_PRE can override the span index
        // prefix.
        String indexPre = System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA);
        // Keys left in filters are matched exactly on their keyword subfields, as every value here
        // is a string.
        return page(indexPre, fromDate, toDate, "timestamp_millis", filters, (pageNo - 1) * pageSize, pageSize, "timestamp_millis desc");
    }

    /**
     * params: from/to(Date或毫秒), size, 其余为精确匹配的字段
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        // Copy of params with from, to and size taken out, so only field filters remain.
        Map<String, Object> filters = new HashMap<>(params);
        Date from = toDate(filters.remove("from"));
        Date to = toDate(filters.remove("to"));
        int size = parseInt(filters.remove("size"), 100);
        // Returns the first size documents, newest first, as total and data.
        return new JSONObject(page(Constant.METRIC_INDEX_PRE, from, to, TIMESTAMP, filters, 0, size, TIMESTAMP + " desc"));
    }

    @Override
    public JSONObject queryTopo(Date fromDate, Date toDate, String type, String name, String ip) {
        // Service topology as nodes and links: type keeps links whose either end has that app id,
        // and name keeps links touching that service.
        return topo(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, type, name, "srcService", "descService");
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date fromDate, Date toDate, String type, String name, String ip) {
        // Same, with links between service instances.
        return topo(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, type, name, "srcServiceInstanceId", "descServiceInstanceId");
    }

    @Override
    public JSONObject queryInvokeDetail(Date fromDate, Date toDate, String apiName, String type, String consumer, int page, int size, String sort) {
        Map<String, Object> filters = terms("signature", apiName);
        filters.putAll(terms("type", type));
        filters.putAll(terms("appName", consumer));
        // page counts from 1 and values below 1 mean the first page. sort takes the form "field
        // [asc|desc]" and defaults to the newest call first; page 2 with size 50 starts at offset
        // 50.
        return new JSONObject(page(Constant.API_CALL_DATA, fromDate, toDate, API_CALL_TIME, filters, Math.max(0, page - 1) * size, size,
                StringUtils.isEmpty(sort) ? API_CALL_TIME + " desc" : sort));
    }

    @Override
    public JSONObject queryApiInvoker(Date fromDate, Date toDate, String apiName, String type, String method) {
        Map<String, Object> filters = terms("signature", apiName);
        filters.putAll(terms("type", type));
        filters.putAll(terms("methodName", method));
        JSONObject result = new JSONObject();
        // Per-consumer statistics of calls matching the API, type and method, under data.
        result.put("data", groupStats(Constant.API_CALL_DATA, fromDate, toDate, API_CALL_TIME, filters, "appName"));
        return result;
    }

    @Override
    public JSONObject queryComponentTopo(Date fromDate, Date toDate, String componentName, String componentType, String consumer) {
        Map<String, Object> filters = terms("destComponent", componentName);
        filters.putAll(terms("serviceType", componentType));
        filters.putAll(terms("srcService", consumer));
        JSONObject result = new JSONObject();
        // Links from consuming services to components, under links.
        result.put("links", groupStats(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, TIMESTAMP, filters, "srcService", "destComponent"));
        return result;
    }

    @Override
    public JSONObject queryComponentInvoker(Date fromDate, Date toDate, String componentName, String componentType, String method, String consumer) {
        Map<String, Object> filters = terms("destComponent", componentName);
        filters.putAll(terms("serviceType", componentType));
        filters.putAll(terms("srcService", consumer));
        // The method argument is matched against the descService field.
        filters.putAll(terms("descService", method));
        JSONObject result = new JSONObject();
        // Groups by the calling service instance, under data.
        result.put("data", groupStats(Constant.TOPOLOGY_SERVICE_PRE, fromDate, toDate, TIMESTAMP, filters, "srcServiceInstanceId"));
        return result;
    }

    /**
     * 分批读取索引数据交给condition的consumer, 每批batch条, 共至多maxSize条(0为不限)
     */
    public void queryByScroll(SearcherCondition condition) {
        // No index in the range means the consumer is never called.
        String[] indices = ElasticsearchClient.getIndices(condition.getFrom(), condition.getTo(), condition.getIndexPre());
        // Batch defaults to 1000 and max to no limit when not positive.
        int batch = condition.getBatch() > 0 ? condition.getBatch() : 1000;
        int max = condition.getMaxSize() > 0 ? condition.getMaxSize() : Integer.MAX_VALUE;
        if (indices.length == 0) {
            return;
        }
        // The page size never exceeds max: batch 1000 with max 250 reads a single page of 250.
        int size = Math.min(batch, max);
        SearchSourceBuilder source = new SearchSourceBuilder().size(size)
                .query(condition.getWhere() == null ? QueryBuilders.matchAllQuery() : condition.getWhere());
        if (condition.getFields() != null) {
            source.fetchSource(condition.getFields(), null);
        }
        sort(source, condition.getOrderby());
        String scrollId = null;
        try {
            // Missing daily indices are ignored, and the search opens a scroll context kept alive
            // for SCROLL_KEEP_ALIVE.
            SearchRequest request = new SearchRequest(indices).source(source).indicesOptions(IndicesOptions.lenientExpandOpen())
                    .scroll(SCROLL_KEEP_ALIVE);
            SearchResponse response = client.search(request, RequestOptions.DEFAULT);
            int delivered = 0;
            while (true) {
                // The id is refreshed from every response, so the finally block clears the latest
                // scroll context.
                scrollId = response.getScrollId();
                SearchHit[] hits = response.getHits().getHits();
                if (hits.length == 0) {
                    return;
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (SearchHit hit : hits) {
                    // Trims the last page to max: batch 1000 and max 2500 deliver 1000, 1000, then
                    // 500 of the third page.
                    if (delivered + rows.size() >= max) {
                        break;
                    }
                    Map<String, String> row = new LinkedHashMap<>();
                    // Values become strings through String.valueOf, so nested objects arrive in
                    // their toString form and nulls stay null.
                    hit.getSourceAsMap().forEach((k, v) -> row.put(k, v == null ? null : String.valueOf(v)));
                    rows.add(row);
                }
                // Each page is handed over as it arrives. An exception from the consumer ends the
                // scroll, and the context is still cleared in finally.
                condition.getConsumer().accept(rows);
                delivered += rows.size();
                // A page shorter than size is the last one, so no further scroll call is made.
                if (delivered >= max || hits.length < size || scrollId == null) {
                    return;
                }
                response = client.scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
            }
        } catch (IOException | ElasticsearchException e) {
            // Search failures are logged and end delivery early without telling the consumer.
            logger.warn("elasticsearch search error", e);
        } finally {
            // Clearing frees the server-side context at once instead of leaving it until the
            // keep-alive runs out; a failure here is only logged.
            if (scrollId != null) {
                try {
                    ClearScrollRequest clear = new ClearScrollRequest();
                    clear.addScrollId(scrollId);
                    client.clearScroll(clear, RequestOptions.DEFAULT);
                } catch (Exception e) {
                    logger.warn("elasticsearch clear scroll error", e);
                }
            }
        }
    }

    /**
     * Builds links from the time filter plus optional either-end conditions, then takes nodes as
     * the distinct endpoints in order of first appearance.
     */
    private JSONObject topo(String indexPre, Date fromDate, Date toDate, String appId, String name, String src, String dest) {
        BoolQueryBuilder query = filter(fromDate, toDate, TIMESTAMP, new HashMap<>());
        if (StringUtils.isNotEmpty(appId)) {
            // A bool with only should clauses, used as a filter, needs at least one of them to
            // match, so the app id may be at either end.
            query.filter(QueryBuilders.boolQuery().should(QueryBuilders.termQuery("srcAppId.keyword", appId))
                    .should(QueryBuilders.termQuery("descAppId.keyword", appId)));
        }
        if (StringUtils.isNotEmpty(name)) {
            query.filter(QueryBuilders.boolQuery().should(QueryBuilders.termQuery(src + ".keyword", name))
                    .should(QueryBuilders.termQuery(dest + ".keyword", name)));
        }
        List<Map<String, Object>> links = groupStats(indexPre, fromDate, toDate, query, src, dest);
        List<Object> nodes = new ArrayList<>();
        // Links a->b and b->c give nodes [a, b, c].
        for (Map<String, Object> link : links) {
            for (Object node : new Object[]{link.get(src), link.get(dest)}) {
                if (!nodes.contains(node)) {
                    nodes.add(node);
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("nodes", nodes);
        result.put("links", links);
        return result;
    }

    private List<Map<String, Object>> groupStats(String indexPre, Date fromDate, Date toDate, String timeField,
                                                 Map<String, Object> filters, String... groupFields) {
        // Builds the bool filter from the time field and the exact-match filters, then groups.
        return groupStats(indexPre, fromDate, toDate, filter(fromDate, toDate, timeField, filters), groupFields);
    }

    /**
     * 按groupFields逐层分组, 每组: 各分组字段值、count、avgDuration、maxDuration(durationMicros)
     */
    private List<Map<String, Object>> groupStats(String indexPre, Date fromDate, Date toDate, BoolQueryBuilder query, String... groupFields) {
        // Needs at least one group field, since the duration metrics go on the last terms level.
        // Fields (srcService, descService) give terms srcService > terms descService > avgDuration
        // and maxDuration, each level capped at GROUP_SIZE buckets.
        TermsAggregationBuilder top = null;
        TermsAggregationBuilder last = null;
        for (String field : groupFields) {
            TermsAggregationBuilder agg = AggregationBuilders.terms(field).field(field + ".keyword").size(GROUP_SIZE);
            if (last == null) {
                top = agg;
            } else {
                last.subAggregation(agg);
            }
            last = agg;
        }
        last.subAggregation(AggregationBuilders.avg("avgDuration").field(DURATION))
                .subAggregation(AggregationBuilders.max("maxDuration").field(DURATION));
        // size 0: only the aggregation tree comes back, no documents.
        SearchResponse response = search(ElasticsearchClient.getIndices(fromDate, toDate, indexPre),
                new SearchSourceBuilder().size(0).query(query).aggregation(top));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (response != null && response.getAggregations() != null) {
            collect(response.getAggregations(), groupFields, 0, new LinkedHashMap<>(), rows);
        }
        return rows;
    }

    /**
     * Walks the nested buckets depth first, carrying the keys of outer levels, and only the
     * innermost level emits rows. srcService a with descService b (3 docs) and c (1 doc) gives
     * rows {a, b, count 3, ...} and {a, c, count 1, ...}.
     */
    private static void collect(Aggregations aggs, String[] groupFields, int level, Map<String, Object> keys, List<Map<String, Object>> rows) {
        for (Terms.Bucket bucket : ((Terms) aggs.get(groupFields[level])).getBuckets()) {
            // A fresh copy per bucket keeps sibling rows from sharing keys.
            Map<String, Object> row = new LinkedHashMap<>(keys);
            row.put(groupFields[level], bucket.getKeyAsString());
            if (level + 1 < groupFields.length) {
                collect(bucket.getAggregations(), groupFields, level + 1, row, rows);
                continue;
            }
            row.put("count", bucket.getDocCount());
            // An empty avg or max reports a non-finite value, which finite turns into null.
            row.put("avgDuration", finite(((Avg) bucket.getAggregations().get("avgDuration")).getValue()));
            row.put("maxDuration", finite(((Max) bucket.getAggregations().get("maxDuration")).getValue()));
            rows.add(row);
        }
    }

    private Map<String, Object> page(String indexPre, Date fromDate, Date toDate, String timeField, Map<String, Object> filters,
                                     int from, int size, String orderBy) {
        // trackTotalHits makes the total exact instead of capped; no index or a failed search
        // gives total 0 and an empty data list.
        SearchSourceBuilder source = new SearchSourceBuilder().from(from).size(size).trackTotalHits(true)
                .query(filter(fromDate, toDate, timeField, filters));
        sort(source, orderBy);
        SearchResponse response = search(ElasticsearchClient.getIndices(fromDate, toDate, indexPre), source);
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        long total = 0;
        if (response != null) {
            total = response.getHits().getTotalHits() == null ? 0 : response.getHits().getTotalHits().value;
            for (SearchHit hit : response.getHits().getHits()) {
                data.add(hit.getSourceAsMap());
            }
        }
        result.put("total", total);
        result.put("data", data);
        return result;
    }

    private static void sort(SearchSourceBuilder source, String orderBy) {
        // orderBy is "field" or "field direction", and an empty value adds no sort. Only desc, in
        // any case, sorts descending: "collectionTime DESC" is descending, while "collectionTime"
        // and "x up" are ascending.
        if (StringUtils.isNotEmpty(orderBy)) {
            String[] parts = orderBy.trim().split("\\s+");
            source.sort(parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? SortOrder.DESC : SortOrder.ASC);
        }
    }

    /**
     * 时间范围(毫秒)与字段精确匹配(文本字段按keyword)
     */
    private static BoolQueryBuilder filter(Date fromDate, Date toDate, String timeField, Map<String, Object> filters) {
        // Range bounds are inclusive and a null date leaves that side open. String values match
        // the field's keyword subfield and other values the field itself, so {type=rpc, status=1}
        // gives type.keyword = rpc and status = 1. No dates and no filters give an empty bool,
        // which matches everything.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (fromDate != null || toDate != null) {
            query.filter(QueryBuilders.rangeQuery(timeField).gte(fromDate == null ? null : fromDate.getTime())
                    .lte(toDate == null ? null : toDate.getTime()));
        }
        filters.forEach((k, v) -> query.filter(QueryBuilders.termQuery(v instanceof String ? k + ".keyword" : k, v)));
        return query;
    }

    private SearchResponse search(String[] indices, SearchSourceBuilder source) {
        // Returns null when there are no indices, since a search without indices would cover every
        // index, and also on any logged error. lenientExpandOpen lets a range include days whose
        // index does not exist.
        if (indices.length == 0) {
            return null;
        }
        try {
            SearchRequest request = new SearchRequest(indices).source(source).indicesOptions(IndicesOptions.lenientExpandOpen());
            return client.search(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.warn("elasticsearch search error", e);
            return null;
        }
    }

    private static Map<String, Object> terms(String field, Object value) {
        // Gives an empty map for null or empty values, so callers can putAll optional filters
        // without checks.
        Map<String, Object> map = new HashMap<>(2);
        if (value != null && !"".equals(value)) {
            map.put(field, value);
        }
        return map;
    }

    private static Date toDate(Object value) {
        // Accepts a Date, or epoch milliseconds as a number or numeric string; null or empty gives
        // null and other text throws NumberFormatException.
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value == null || "".equals(value) ? null : new Date(Long.parseLong(String.valueOf(value)));
    }

    private static int parseInt(Object value, int def) {
        // Returns def for null or empty; non-numeric text throws NumberFormatException.
        return value == null || "".equals(value) ? def : Integer.parseInt(String.valueOf(value));
    }

    private static Double finite(double value) {
        return Double.isFinite(value) ? value : null;
    }
}
