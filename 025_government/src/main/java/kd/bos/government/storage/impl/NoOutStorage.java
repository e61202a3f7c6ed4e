/*
 * Accepts every write and cleanup call and does nothing, and answers every query with an empty
 * result: empty immutable lists or maps, or null for the two JSONObject queries. StorageFactory
 * hands it out for DB and for any type other than ELASTICSEARCH, so those types never persist
 * anything.
 */
package kd.bos.government.storage.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

/**
 * 不用导出
 */
public class NoOutStorage implements Storage {


    @Override
    public void execute(List<StorageRequest> storageRequests) {
        // The batch is dropped; nothing is buffered or retried.
        return;
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date fromDate, Date toDate, String nodeType) {
        // Collections.emptyList is immutable, so a caller that tries to add to the result gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date fromDate, Date toDate, String nodeType) {
        return Collections.emptyList();
    }

    /**
     * Nothing is stored, so there is no history to remove.
     */
    @Override
    public void clearHistoryData(int days) {
        return;
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date fromDate, Date toDate, String apiName, String apiType) {
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date fromDate, Date toDate, String apiName) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> param) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> traceList(Date fromDate, Date toDate, Map<String, String> param) {
        return Collections.emptyMap();
    }

    /**
     * Returns null rather than an empty JSONObject, so callers must check for null before reading
     * fields.
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> param) {
        return null;
    }

    /**
     * Also returns null, unlike the collection queries above, which return empty values.
     */
    @Override
    public JSONObject queryTopo(Date fromDate, Date toDate, String appId, String appName) {
        return null;
    }
}
