/*
 * Turns a LogQueryRequest into an Elasticsearch search body and returns it as a JSON string. Every
 * non-empty request field adds a clause to one bool query in filter context, so all clauses must
 * match and none affect scoring. Fields inside the log's tag object are addressed with a
 * "logtags." prefix. The time range is always added, and paging and a newest-first sort by time
 * are applied last. Instances are made only through build(...), and builder() reads the held
 * request without changing it.
 */
package kd.bos.eye.api.log;

import java.util.List;

import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class QueryParamBuilder {

    /**
     * Slow-query mode matches this exact class name instead of the caller's className.
     */
    private static final String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";

    /**
     * Appended to field names so term and wildcard queries hit the keyword sub-field, which holds
     * the exact value.
     */
    private static final String KEYWORD = ".keyword";

    private static final String LOG_TAGS = "logtags.";

    private LogQueryRequest queryRequest;

    private QueryParamBuilder(LogQueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static QueryParamBuilder build(LogQueryRequest queryRequest) {
        return new QueryParamBuilder(queryRequest);
    }

    public String builder() {
        // With monitor.log.query.enableKeyword set to anything but "true", field names are used
        // bare, e.g. "appName" instead of "appName.keyword".
        String keyword = Boolean.parseBoolean(System.getProperty("monitor.log.query.enableKeyword", "true")) ? KEYWORD : "";
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotEmpty(queryRequest.getAppName())) {
            boolQuery.filter(QueryBuilders.termQuery("appName" + keyword, queryRequest.getAppName()));
        }
        // In slow-query mode the request's className is ignored. cost is a strict lower bound
        // applied only when positive, and slowQueryType is matched anywhere in message.
        if (queryRequest.isSlowQuery()) {
            boolQuery.filter(QueryBuilders.termQuery("className" + keyword, SLOW_LOGGER_CLASSNAME));
            if (queryRequest.getCost() > 0){
                boolQuery.filter(QueryBuilders.rangeQuery("cost").gt(queryRequest.getCost()));
            }
            if (StringUtils.isNotEmpty(queryRequest.getSlowQueryType())){
                boolQuery.filter(QueryBuilders.wildcardQuery("message" + keyword, "*" + queryRequest.getSlowQueryType() + "*"));
            }
        } else {
            if (StringUtils.isNotEmpty(queryRequest.getClassName())) {
                // Substring match: className "Foo" becomes the pattern "*Foo*".
                boolQuery.filter(QueryBuilders.wildcardQuery("className" + keyword, "*" + queryRequest.getClassName() + "*"));
            }
        }
        // The fields from here on are exact term matches, with no wildcards added.
        if (StringUtils.isNotEmpty(queryRequest.getIp())) {
            boolQuery.filter(QueryBuilders.termQuery("ip" + keyword, queryRequest.getIp()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getInstanceId())) {
            boolQuery.filter(QueryBuilders.termQuery("instanceId" + keyword, queryRequest.getInstanceId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getMethodName())) {
            boolQuery.filter(QueryBuilders.termQuery("methodName" + keyword, queryRequest.getMethodName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getLevel())) {
            boolQuery.filter(QueryBuilders.termQuery("level" + keyword, queryRequest.getLevel()));
        }
        // These fields live under the log's tag object, e.g. appId is queried as
        // "logtags.appId.keyword".
        if (StringUtils.isNotEmpty(queryRequest.getAppId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "appId" + keyword, queryRequest.getAppId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getUserName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userName" + keyword, queryRequest.getUserName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTenantId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "tenantId" + keyword, queryRequest.getTenantId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getOpKey())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opKey" + keyword, queryRequest.getOpKey()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getOpMethod())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opMethod" + keyword, queryRequest.getOpMethod()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getUserID())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userId" + keyword, queryRequest.getUserID()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getAccountId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "accountId" + keyword, queryRequest.getAccountId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTraceId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "traceId" + keyword, queryRequest.getTraceId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formId" + keyword, queryRequest.getFormId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formName" + keyword, queryRequest.getFormName()));
        }
        List<String> time = queryRequest.getTime();
        // Always added, so time must hold at least two entries or get(1) throws. Both bounds are
        // inclusive and passed as strings without the eight-hour shift that the older path in
        // LogQueryHandler applies.
        boolQuery.filter(QueryBuilders.rangeQuery("time").gte(time.get(0)).lte(time.get(1)));

        String keywords = queryRequest.getKeyword();
        if (StringUtils.isNotEmpty(keywords)) {
            // Keywords are separated by "||", e.g. "timeout||refused" gives two keys. Each key
            // adds should clauses on message and stacktrace, and in filter context a bool of only
            // should clauses needs at least one of them to match. If every key is empty, as with
            // "||", the inner bool has no clauses and matches every document.
            String[] keys = keywords.split("\\|\\|");
            BoolQueryBuilder keyQueryBuilder = QueryBuilders.boolQuery();
            for (String key : keys) {
                if (StringUtils.isNotEmpty(key)) {
                    String keyStr = "*" + key + "*";
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("message" + keyword, keyStr));
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("stacktrace" + keyword, keyStr));
                }
            }
            boolQuery.filter(keyQueryBuilder);
        }

        sourceBuilder.query(boolQuery);
        sourceBuilder.from(queryRequest.getFrom());
        // Caps the page size, e.g. a requested 8000 becomes 5000.
        sourceBuilder.size(Math.min(queryRequest.getSize(), 5000));
        sourceBuilder.sort("time", SortOrder.DESC);
        searchRequest.source(sourceBuilder);
        return sourceBuilder.toString();
    }
}
