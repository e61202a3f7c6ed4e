/*
 * Implements Storage by forwarding each call to the one Elasticsearch client from
 * ElasticsearchClientFactory, adding only two choices of its own. Writes use asyncExecute unless
 * the property apm.gov.invoke.report.storage.async is set to anything other than true, and then
 * execute is used. queryTopo adapts the Storage signature to the client's five-argument one.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

public class ElasticsearchStorage implements Storage {
    private static final ElasticsearchClient esClient;
    private static final boolean IS_ASYNC;

    static {
        esClient = ElasticsearchClientFactory.getElasticsearchClient();
        // parseBoolean is true only for "true" ignoring case; with the property absent the default
        // "true" makes writes asynchronous.
        IS_ASYNC = Boolean.parseBoolean(System.getProperty("apm.gov.invoke.report.storage.async", "true"));
    }

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        // The async path passes the batch to asyncExecute, and the sync path waits on execute
        // before returning.
        if (IS_ASYNC) {
            esClient.asyncExecute(storageRequests);
        } else {
            esClient.execute(storageRequests);
        }
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date fromDate, Date toDate, String nodeType) {
        return esClient.queryTopology(fromDate, toDate, nodeType);
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date fromDate, Date toDate, String nodeType) {
        return esClient.queryServiceInstTopology(fromDate, toDate, nodeType);
    }

    @Override
    public void clearHistoryData(int days) {
        esClient.clearHistoryData(days);
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date fromDate, Date toDate, String apiName, String apiType) {
        return esClient.apiCallStats(fromDate, toDate, apiName, apiType);
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date fromDate, Date toDate, String apiName) {
        return esClient.apiCallDetail(fromDate, toDate, apiName);
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> param) {
        return esClient.queryArmorLinkData(param);
    }

    @Override
    public Map<String, Object> traceList(Date fromDate, Date toDate, Map<String, String> param) {
        return esClient.traceList(fromDate, toDate, param);
    }


    @Override
    public JSONObject queryMetrics(Map<String, Object> param) {
        return esClient.queryMetrics(param);
    }

    @Override
    public JSONObject queryTopo(Date fromDate, Date toDate, String appId, String appName) {
        // appId is passed as the client's type, appName as its name, and the fixed string "1" as
        // its ip argument.
        return esClient.queryTopo(fromDate, toDate, appId, appName, "1");
    }
}
