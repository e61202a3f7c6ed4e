/*
 * Builds the API monitoring dashboard data: when API call monitoring is enabled it fetches
 * per-signature call statistics for a time window from the configured storage and joins them with
 * API metadata. The metadata comes from the monitor database if one is configured, otherwise from
 * a remote MC service. The result is filtered, ranked and returned as JSON. handle0 runs a fixed
 * pipeline of private helpers, each editing the same list of per-API maps in place: description
 * lookup, type filter, /kapi/ removal with display-name derivation, two top-five rankings and an
 * optional name filter. The static storage is shared with subclasses.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.StorageType;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.Row;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * api监控 处理类
 *
 */
public class APICallHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(APICallHandler.class);
    private static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";

    /**
     * Cluster name plus an apiMetadata suffix, sent as DCID to the MC service in the branch used
     * when no monitor database is configured.
     */
    private static final String CLUSTER_NAME = Instance.getClusterName() + "apiMetadata";
    /**
     * Backend chosen once at class load from the apm.gov.invoke.report.storage.type system
     * property, elasticsearch if unset; changing the property later does not affect this class.
     */
    private static final StorageType storageType = StorageType
            .getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    protected static final Storage storage = StorageFactory.getStorage(storageType);

    private static final String TIME = "time";
    private static final String COUNT = "count";
    private static final String SIGNATURE = "signature";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> retMap = new HashMap<>(3);
        // When monitoring is off the reply is still code 0, carrying enable=false and the name of
        // the config key instead of statistics.
        if (!GovernConfigs.getApicallEnable()) {
            response.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.apicall.enable");
            response.setData(retMap);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", CLUSTER_NAME);
        List<Map<String, Object>> apiStatsList = new ArrayList<>(32);
        List<String> list;
        Map<String, Map<String, Object>> stats;
        Map<String, String> params = getParams(exchange, false);
        String start = params.get("start");
        String end = params.get("end");
        String apiName1 = params.get("apiName");
        String apiName = "";
        String name = apiName;
        String apiType = params.get("apiType");
        boolean notEmpty = StringUtils.isNotEmpty(name);
        boolean dbIsConfigured = false;
        try {
            if (DBHelper.dbIsConfigured()) {
                dbIsConfigured = true;
            }
            Set<String> apiSet = new HashSet<>(16);
            // Loads API name to description pairs for this cluster; they are applied to the merged
            // list by formatData.
            Map<String, String> appNameConfigs = queryApi(name, apiSet);

            if (!notEmpty && !apiSet.isEmpty()) {
                apiName = String.join("@@", apiSet);
            }
            // Same window rule as the detail handler: a missing end means now, and a missing start
            // makes parse throw into the catch.
            stats = storage.apiCallStats(format.parse(start), (end != null ? format.parse(end) : new Date()), apiName, "");
            if (dbIsConfigured) {
                // One map per metadata row keyed by API name; covert then adds signatures known
                // only to the statistics, so the loop sees both sources.
                Map<String, Map<String, Object>> dbMap = getApiMetadataFromDB(stats, name);
                covert(dbMap, stats);
                for (Map.Entry<String, Map<String, Object>> entry : dbMap.entrySet()) {
                    Map<String, Object> apiMap = entry.getValue();
                    String signature = (String) apiMap.get(SIGNATURE);
                    // Metadata rows with no matching statistics carry no count and are left out.
                    if (apiMap.get(COUNT) == null) {
                        continue;
                    }
                    apiMap.put("desc", "");
                    apiStatsList.add(apiMap);
                }
            } else {
                // Without a database the API list comes from the MC service as JSON strings, one
                // per API.
                list = (List<String>) MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
                // Caps the list at the monitor.apicall.limit.db.count system property, 10000 if
                // unset; e.g. 12000 entries with no property set keep the first 10000.
                int subCount = Integer.getInteger("monitor.apicall.limit.db.count", 10000);
                int size = list.size() > subCount ? subCount : list.size();
                list = list.subList(0, size);
                for (final String mapStr : list) {
                    // Blank entries, the literal text null, and maps lacking a signature are
                    // skipped.
                    if (StringUtils.isEmpty(mapStr) || "null".equalsIgnoreCase(mapStr)) {
                        continue;
                    }
                    Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(mapStr, Map.class);
                    if (!cast.containsKey(SIGNATURE)) {
                        continue;
                    }
                    // Copies the matching signature's statistic fields, such as count and time,
                    // into the parsed map.
                    setStats(cast, stats);
                    String signature = (String) cast.get(SIGNATURE);
                    cast.put("desc", "");
                    apiStatsList.add(cast);
                }
            }
            // Runs before filterDataToAPI strips /ierp, because descriptions are keyed by the raw
            // signature.
            formatData(apiStatsList, appNameConfigs);
            // 按API类别筛选
            filterApiListByapiType(apiStatsList, apiType);
            //系统API不放进去的；
            filterDataToAPI(apiStatsList);
            // Each sort reorders the whole list in descending order so top5 can read its first
            // five; after these lines the list stays in count order.
            sort(apiStatsList, TIME);
            retMap.put(TIME, top5(apiStatsList, TIME));
            sort(apiStatsList, COUNT);
            retMap.put(COUNT, top5(apiStatsList, COUNT));
            //按API名称筛选
            if (StringUtils.isNotEmpty(apiName1)) {
                // The name filter runs after the rankings, so both top-five charts cover every API
                // of the chosen type while only the returned list is narrowed.
                filterApiListByapiName(apiStatsList, apiName1);
            }
            retMap.put("apiStatsList", apiStatsList);
            response.setData(retMap);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            // A KDException with error code 626 gives code -1 with no message and no log entry;
            // other KDExceptions are reported as a storage configuration problem.
            if (e instanceof KDException) {
                if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                    log.error("查询异常,请在Monitor-系统配置-存储库配置中配置好Monitor的存储库:", e);
                    response.setMsg(BosRes.get("bos-eye", "APICallHandler_0", "查询异常,请在Monitor-系统配置-存储库配置中配置好Monitor的存储库", new Object[0]));
                }
            } else {
                log.error("API监控查询异常，异常信息：", e);
                response.setMsg(BosRes.get("bos-eye", "APICallHandler_1", "API监控查询异常，异常信息：" + e.getMessage(), new Object[0]));
            }
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Keeps entries whose signature contains apiName1, ignoring case, e.g. user keeps
     * /ierp/app/getUserInfo. Walking from the end lets remove(i) run without skipping the element
     * that shifts into the freed slot.
     */
    private void filterApiListByapiName(List<Map<String, Object>> apiStatsList, String apiName1) {
        for (int i = apiStatsList.size() - 1; i >= 0; i--) {
            if (!apiStatsList.get(i).get(SIGNATURE).toString().toLowerCase().contains(apiName1.toLowerCase())) {
                apiStatsList.remove(i);
            }
        }
    }
    /**
     * Web keeps only entries of type http and RPC keeps all others, relabelling the survivors'
     * type as Web or RPC; any other apiType leaves the list unchanged. The backward loop makes
     * removal safe.
     */
    private void filterApiListByapiType(List<Map<String, Object>> apiStatsList, String apiType) {
        for (int i = apiStatsList.size() - 1; i >= 0; i--) {
            if (apiType.equals("Web")) {
                if (!apiStatsList.get(i).get("type").equals("http")) {
                    apiStatsList.remove(i);
                } else {
                    apiStatsList.get(i).put("type", "Web");
                }
            } else if (apiType.equals("RPC")) {
                if (apiStatsList.get(i).get("type").equals("http")) {
                    apiStatsList.remove(i);
                } else {
                    apiStatsList.get(i).put("type", "RPC");
                }
            }
        }
    }

    /**
     * Drops every entry whose signature contains /kapi/, then gives each remaining entry an
     * apiName equal to its signature with /ierp removed, e.g. /ierp/app/save becomes /app/save;
     * top5 uses apiName as its fallback label.
     */
    private void filterDataToAPI(List<Map<String, Object>> apiStatsList) {
        for (int i = apiStatsList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = apiStatsList.get(i);
            if (map.containsKey(SIGNATURE) && map.get(SIGNATURE).toString().contains("/kapi/")) {
                apiStatsList.remove(i);
            }
        }
        for (Map<String, Object> apiMap : apiStatsList) {
            if (apiMap.containsKey(SIGNATURE)) {
                String apiName = apiMap.get(SIGNATURE).toString();
                apiName = apiName.replace("/ierp", "");
                apiMap.put("apiName", apiName);
            }
        }
    }

    /**
     * 格式化数据
     */
    private void formatData(List<Map<String, Object>> list, Map<String, String> config) {
        if (config.isEmpty()) {
            return;
        }
        for (Map<String, Object> apiMap : list) {
            String apiName = apiMap.get("signature").toString();
            String desc = config.get(apiName);
            if (desc != null) {
                apiMap.put("desc", desc);
            }
        }
    }


    /**
     * 从数据库查询当前集群的API元数据，并合并统计数据中的调用次数和耗时
     */
    private Map<String, Map<String, Object>> getApiMetadataFromDB(Map<String, Map<String, Object>> statsMap, String name) {
        // Row cap read from the same system property as the MC branch, but with a default of 2000
        // here.
        int apiCount = Integer.getInteger("monitor.apicall.limit.db.count", 2000);
        boolean isAppSplit = false;
        if (Instance.isAppSplit()) {
            isAppSplit = true;
        }
        DBRequest dbRequest = new DBRequest();
        List<Object> queryList = new ArrayList<>(1);
        StringBuilder querySqlBuilder = new StringBuilder();
        // Restricted to this cluster; under app split, rows with an empty app id are excluded.
        querySqlBuilder.append("select top ").append(apiCount).append(",0 a.fapiname,a.ftype,a.fappid from t_monitor_api_metadata a  where a.fclustername = ? ")
                .append(isAppSplit ? "and a.fappid !=''" : "");
        if (StringUtils.isNotEmpty(name)) {
            querySqlBuilder.append(" and fapiname like '%").append(name).append("%'");
        }

        queryList.add(Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySqlBuilder.toString(), queryList));
        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
        Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
        for (Result row : retunList) {
            Map<String, Object> map = new HashMap<>(4);
            String apiName = row.getString("fapiname");
            String type = row.getString("ftype");
            String appId = row.getString("fappid");
            map.put(SIGNATURE, apiName);
            map.put("type", type);
            map.put("appId", appId);
            // Count and time are attached only when the storage has an entry under the same API
            // name.
            Map<String, Object> statMap = statsMap.get(apiName);
            if (null != statMap) {
                map.put(COUNT, statMap.get(COUNT));
                map.put(TIME, statMap.get(TIME));
            }
            resultMap.put(apiName, map);
        }
        return resultMap;
    }


    /**
     * Adds to dbMap each statistics entry whose signature has no metadata row, writing the key
     * into it as its signature. The stats maps are placed as they are, so later edits also change
     * statsMap's values.
     */
    private void covert(Map<String, Map<String, Object>> dbMap, Map<String, Map<String, Object>> statsMap) {
        Map<String, Map<String, Object>> addMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : statsMap.entrySet()) {
            String key = entry.getKey();
            if (!dbMap.containsKey(key)) {
                Map<String, Object> signatureMap = entry.getValue();
                signatureMap.put(SIGNATURE, key);
                addMap.put(key, signatureMap);
            }
        }
        dbMap.putAll(addMap);

    }

    /**
     * Linear scan for the stats entry whose key equals the source signature; the first match is
     * merged in and ends the scan, and no match leaves sourceMap unchanged.
     */
    private void setStats(Map<String, Object> sourceMap, Map<String, Map<String, Object>> statsMap) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = statsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            if (sourceMap.get(SIGNATURE).toString().equals(key)) {
                sourceMap.putAll(value);
                break;
            }
        }
    }

    /**
     * Descending order on the given numeric field, with a missing value counted as 0. Values are
     * truncated to int first, so 2.9 and 2.1 tie; comparing 3 with 7 returns 7 - 3 = 4, which puts
     * the 7 first.
     */
    private void sort(List<Map<String, Object>> list, String type) {
        list.sort((o1, o2) -> {
            Object value1 = o1.get(type);
            if (value1 == null) {
                value1 = 0D;
            }
            Object value2 = o2.get(type);
            if (value2 == null) {
                value2 = 0D;
            }
            int first = ((Number) value1).intValue();
            int second = ((Number) value2).intValue();

            return second - first;
        });
    }

    /**
     * 取前5条数据
     */
    private Map<String, Object> top5(List<Map<String, Object>> list, String type) {
        // Builds parallel chart arrays from the first five elements, so the list must already be
        // sorted on type. xAxis holds each value as a double truncated to a whole number; yAxis
        // holds the description when non-empty, else apiName. A list of 3 gives arrays of length
        // 3.
        Map<String, Object> temp = new HashMap<>(2);
        int min = Math.min(list.size(), 5);
        Object[] xAxis = new Object[min];
        Object[] yAxis = new Object[min];
        for (int i = 0; i < min; i++) {
            Map<String, Object> map = list.get(i);
            Object value = map.get(type);
            xAxis[i] = value == null ? 0D : (double) ((Number) value).intValue();

            yAxis[i] = map.get("apiName");

            Object desc = map.get("desc");
            if (desc != null && StringUtils.isNotEmpty(desc.toString())) {
                yAxis[i] = desc;
            } else {
                yAxis[i] = map.get("apiName");
            }
        }

        for (int i = 0; i < yAxis.length; i++) {
            // Labels over 50 characters keep their first 50 plus ..., so a 60-character name
            // becomes 53 characters.
            if (yAxis[i].toString().length() > 50) {
                String shortened = yAxis[i].toString().substring(0, 50) + "...";
                yAxis[i] = shortened;
            }
        }
        temp.put("xAxis", xAxis);
        temp.put("yAxis", yAxis);
        return temp;
    }

    /**
     * 查询API名称及描述
     */
    private Map<String, String> queryApi(String apiName, Set<String> apiSet) {
        // Returns API name to description for this cluster, holding only rows whose fdesc is
        // non-null. With a non-empty apiName, every matched name also goes into apiSet, which the
        // caller joins into the storage filter.
        boolean filterApiName = StringUtils.isNotEmpty(apiName);
        StringBuilder sql = new StringBuilder("select fapiname,fdesc from t_monitor_api_metadata where fclustername = ? ");
        if (filterApiName) {
            sql.append("and fapiname like '%")
                    .append(apiName)
                    .append("%' or fdesc like '%")
                    .append(apiName)
                    .append("%'");
        } else {
            sql.append(" and fdesc is not null ");
        }
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), Collections.singletonList(Instance.getClusterName())));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        Map<String, String> result = new HashMap<>(results.size());
        results.forEach(item -> {
            Row row = (Row) item;
            Map<String, Object> map = row.getMap();
            String appName = map.get("fapiname").toString();
            if (filterApiName) {
                apiSet.add(appName);
            }
            Object desc = map.get("fdesc");
            if (desc != null) {
                result.put(appName, String.valueOf(desc));
            }
        });
        return result;
    }
}
