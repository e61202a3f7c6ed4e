/*
 * Sends a search body to the Elasticsearch data sources chosen by the request's datasource and
 * turns the JSON answers into documents or LogObjects. query returns a single source's answer
 * untouched but rebuilds a merged answer for several sources, keeping only hits.total and
 * hits.hits. Every search opens its own RestClient and closes it when done.
 */
package kd.bos.eye.api.log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * The log search on Elasticsearch: the query of a LogQueryRequest is sent to the request's data
 * source(s) (_search), and the answer's hits are read back.
 */
public class LogQueryUtils {

    /** the console's and the log entries' time format */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new SimpleDateFormat per call because its instances are not thread-safe; the
     * DateTimeFormatter below is immutable.
     */
    public static SimpleDateFormat getSimpleDateFormat() {
        return new SimpleDateFormat(TIME_PATTERN);
    }

    public static DateTimeFormatter getDateTimeFormatter() {
        return DateTimeFormatter.ofPattern(TIME_PATTERN);
    }

    public static String query(LogQueryRequest request) throws IOException {
        // QueryParamBuilder builds the JSON body from the request's fields before it is sent.
        return query(request, QueryParamBuilder.build(request).builder());
    }

    /**
     * One source's answer as it stands; several sources' hits are merged, newest first, at most
     * size of them.
     */
    public static String query(LogQueryRequest request, String queryJson) throws IOException {
        List<LogDataSourceInfo> sources = LogDataSourceManager.getDataSources(request.getDatasource());
        // A single source skips parsing entirely, so its answer keeps every field Elasticsearch
        // sent.
        if (sources.size() == 1) {
            return search(sources.get(0), "/_search", queryJson);
        }
        List<JSONObject> hits = new ArrayList<>();
        long total = 0;
        for (LogDataSourceInfo source : sources) {
            JSONObject answer = JSON.parseObject(search(source, "/_search", queryJson));
            total += total(answer);
            hits.addAll(answer.getJSONObject("hits").getJSONArray("hits").toJavaList(JSONObject.class));
        }
        // Sorts by the time text, newest first, which holds because fixed-width TIME_PATTERN
        // strings order like the times they stand for. A missing time is compared as the text
        // null.
        hits.sort((a, b) -> String.valueOf(b.getJSONObject("_source").get("time"))
                .compareTo(String.valueOf(a.getJSONObject("_source").get("time"))));
        JSONObject inner = new JSONObject();
        inner.put("total", total);
        // Example: two sources with 80 and 60 hits and size 100 give the 100 newest of the 140.
        // total is the sum of both sources' totals, not the number of hits kept.
        inner.put("hits", hits.subList(0, Math.min(hits.size(), Math.max(request.getSize(), 0))));
        JSONObject merged = new JSONObject();
        merged.put("hits", inner);
        return merged.toJSONString();
    }

    public static int count(LogQueryRequest request, String queryJson) throws IOException {
        int count = 0;
        for (LogDataSourceInfo source : LogDataSourceManager.getDataSources(request.getDatasource())) {
            count += total(JSON.parseObject(search(source, "/_search", queryJson)));
        }
        return count;
    }

    /** The hits' documents. */
    public static JSONArray jsonToDataArray(String json) {
        JSONArray data = new JSONArray();
        for (Object hit : hits(json)) {
            // Only _source is kept; each hit's index, id and score are dropped.
            data.add(((JSONObject) hit).getJSONObject("_source"));
        }
        return data;
    }

    public static List<LogObject> jsonToListObject(String json, List<String> columns) {
        return jsonToListObject(json, columns, LogObject::new);
    }

    public static <T extends LogObject> List<T> jsonToListObject(String json, List<String> columns, Supplier<T> creator) {
        List<T> list = new ArrayList<>();
        for (Object hit : hits(json)) {
            JSONObject source = ((JSONObject) hit).getJSONObject("_source");
            T log = creator.get();
            for (String column : columns) {
                // A flat key such as logtags.userId is tried first. Otherwise the dotted path
                // walks nested objects, e.g. logtags.userId reads _source.logtags.userId.
                Object value = source.containsKey(column) ? source.get(column) : field(source, column);
                log.set(column, value == null ? null : String.valueOf(value));
            }
            list.add(log);
        }
        return list;
    }

    /** POSTs a body to path under the source's index; the answer's text. */
    public static String search(LogDataSourceInfo source, String path, String body) throws IOException {
        try (RestClient client = client(source)) {
            // The path is appended to the index, so /_search queries the source's index.
            // ignore_unavailable lets a missing index return no hits instead of an error.
            Request request = new Request("POST", "/" + source.getIndex() + path);
            request.addParameter("ignore_unavailable", "true");
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            return EntityUtils.toString(client.performRequest(request).getEntity(), "UTF-8");
        }
    }

    public static RestClient client(LogDataSourceInfo source) {
        // url may list several hosts: e.g. two comma-separated entries give two HttpHosts, with
        // the spaces around the commas trimmed.
        String[] urls = source.getUrl().split(",");
        HttpHost[] hosts = new HttpHost[urls.length];
        for (int i = 0; i < urls.length; i++) {
            hosts[i] = HttpHost.create(urls[i].trim());
        }
        RestClientBuilder builder = RestClient.builder(hosts);
        // Basic credentials are added only when a user is set; otherwise requests are sent without
        // authentication.
        if (StringUtils.isNotEmpty(source.getUser())) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(source.getUser(), source.getPassword()));
            builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
        }
        return builder.build();
    }

    private static JSONArray hits(String json) {
        JSONObject hits = JSON.parseObject(json).getJSONObject("hits");
        // An answer without hits yields an empty array, so both converters return empty lists.
        return hits == null ? new JSONArray() : hits.getJSONArray("hits");
    }

    /** hits.total: a number (6.x) or {value} (7.x). */
    private static long total(JSONObject answer) {
        Object total = answer.getJSONObject("hits").get("total");
        // Example: 42 gives 42, and {value: 42, relation: eq} also gives 42.
        return total instanceof JSONObject ? ((JSONObject) total).getLongValue("value") : Long.parseLong(String.valueOf(total));
    }

    /**
     * Follows a dot-separated path through nested objects; a missing step or a non-object before
     * the last part gives null.
     */
    private static Object field(JSONObject source, String path) {
        Object cur = source;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).get(part);
        }
        return cur;
    }
}
