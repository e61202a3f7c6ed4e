/*
 * Serves the Redis monitor page. For each Redis connection pool known to RedisFactory it opens a
 * client, collects INFO fields and slow log entries, and optionally looks up one key's value.
 * Everything is returned as one JSON response. Pool URLs come from RedisFactory's private poolMap
 * field through reflection, and the request's node and kv decide whether a key lookup runs. After
 * the response is sent, an operation log entry records either the key lookup or a plain page open.
 */
package kd.bos.eye.api.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import redis.clients.jedis.util.Slowlog;

/**
 * eye监控缓存
 *
 */
public class RedisMrgHandler extends AbstractHttpHandler implements Serializable {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    private static final Log LOG = LogFactory.getLog(RedisMrgHandler.class);

    private static String DEFAULT_HIGHLIGHT_KEYS = "connected_clients,used_memory_human,rejected_connections";
    /**
     * Read once at class load from the system property, or from the default list, and split on
     * commas; sent to the page as "keys" in every response.
     */
    private static final String[] HIGH_LIGHT_KEYS = System.getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHLIGHT_KEYS).split(",");


    private SlowLogComparator comparator = new SlowLogComparator();

    /**
     * The keys of the static poolMap are the pool URLs, and because the field is static the
     * argument to Field.get is ignored. Any failure leaves the set empty, and handle0 then returns
     * empty data and node lists.
     */
    private Set<String> getRedisUrls(){
        Set<String> Urls = new HashSet<>();
        try {
            Class<?> redisfactorycl = Class.forName("kd.bos.redis.RedisFactory");
            Field filed = redisfactorycl.getDeclaredField("poolMap");
            filed.setAccessible(true);
            Map<String, Object> poolmap = (Map) filed.get(redisfactorycl);
            poolmap.forEach((k, v) -> Urls.add(k));
        } catch (Exception ignored) {
            //do nothings
        }
        return Urls;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RedisRequest params;
        try {
            // A body that cannot be parsed gets a code 1 reply carrying the parse message, and no
            // op log entry is written.
            params = (RedisRequest)ExchangeVueUtils.parsePostJson(exchange, RedisRequest.class);
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>(4);
            error.put("code", 1);
            error.put("msg", "bad request body: " + e.getMessage());
            writeJson(JSONUtils.toString(error), exchange);
            return;
        }
        Set<String> redisEndpoints = getRedisUrls();
        List<Map<String, String>> nodeData = new ArrayList<>(10);

        Map<String, Object> redisInfo = new HashMap<>(1);
        Map<String, Object> response = new HashMap<>(4);
        if (!redisEndpoints.isEmpty()) {
            for (String url : redisEndpoints) {
                // The node label is the URL up to its first '/', e.g. "host:6379/0" gives
                // "host:6379"; a URL without '/' is used whole. URLs sharing a prefix share one
                // redisInfo entry, and the later one replaces the earlier.
                int index = url.indexOf('/');
                String substring = url;
                if (index != -1) {
                    substring = url.substring(0, index);
                }
                Map<String, String> nodeTemp = new HashMap<>(2);
                nodeTemp.put("label", substring);
                nodeTemp.put("value", substring);
                nodeData.add(nodeTemp);

                try (JedisClient client = RedisFactory.getJedisClient(url)) {

                    Map<String, Object> dataMap = new HashMap<>(2);

                    dataMap.put("runtimeList", getRuntimeList(client));
                    dataMap.put("slowList", getSlowList(client, dateFormat));

                    String node = params.getNode();
                    String kv = params.getKv();
                    // The lookup runs once per URL, so every URL matching node writes commandData
                    // and the last match wins.
                    exeCommand(node, url, kv, client, response);
                    redisInfo.put(substring, dataMap);
                }
            }
        }

        response.put("code", 0);
        response.put("data", redisInfo);
        response.put("nodeData", nodeData);
        response.put("keys", HIGH_LIGHT_KEYS);
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);

        // A non-empty kv is logged as an EXECUTE even when no URL matched node or the key's type
        // was not handled.
        if (StringUtils.isNotEmpty(params.getKv())) {
            opLogger.opLog(exchange, OpType.EXECUTE, "Redis监控", "查询了 " + params.getNode() + " 节点中，KEY为 " + params.getKv() + " 的缓存值");
        } else {
            opLogger.opLog(exchange, OpType.OPEN, "Redis监控", "打开了Redis监控页面");
        }
    }

    /**
     * Flattens every map returned by getRedisInfo into key/value pairs; a failure is logged and
     * yields an empty list rather than failing the request.
     */
    @SuppressWarnings("rawtypes")
    private List<Map<String, String>> getRuntimeList(JedisClient client) {
        List<Map<String, String>> runtimeList = new ArrayList<>();
        List<Map> infos = null;
        try {
            infos = client.getRedisInfo();
        } catch (Exception e) {
            LOG.error("redis getRuntimeList error", e);
        }
        if (null != infos) {
            for (Map info : infos) {
                Set<Map.Entry<String, String>> set = info.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    Map<String, String> runtimeMap = new HashMap<>(8);
                    String key = entry.getKey();
                    String value = entry.getValue();
                    runtimeMap.put("key", key);
                    runtimeMap.put("value", value);
                    runtimeList.add(runtimeMap);
                }
            }
        }
        return runtimeList;
    }

    private List<Map<String, Object>> getSlowList(JedisClient client, SimpleDateFormat dateFormat) {
        List<Map<String, Object>> slowList = new ArrayList<>();
        List<Slowlog> logs = null;
        try {
            // Asks for 20 entries, then sorts them longest first. Timestamps are in seconds, hence
            // the *1000 for Date; execution times in microseconds become whole milliseconds, e.g.
            // 2,500 shows as 2.
            logs = client.getLogs(20L);
        } catch (Exception e) {
            LOG.error("redis getSlowList error", e);
        }
        if (null != logs) {
            Collections.sort(logs, comparator);
            for (Slowlog log : logs) {
                Map<String, Object> slowMap = new HashMap<>(3);
                slowMap.put("time", dateFormat.format(new Date(log.getTimeStamp() * 1000)));
                slowMap.put("log", log.getArgs());
                slowMap.put("costTime", log.getExecutionTime() / 1000);
                slowList.add(slowMap);
            }
        }
        return slowList;
    }

    /**
     * Runs only when node is non-null, kv is non-empty and the pool URL contains node as a
     * substring. Only TYPE results "string" and "hash" set commandData, a hash through
     * Map.toString; any other type, including "none" for a missing key, leaves it unset.
     */
    private void exeCommand(String node, String url, String kv, JedisClient client, Map<String, Object> response) {
        // a request without node or key only opens the page
        if (node != null && StringUtils.isNotEmpty(kv) && url.contains(node)) {
            String type = client.type(kv);
            switch (type) {
                case "string":
                    response.put("commandData", client.get(kv));
                    break;
                case "hash":
                    Map<String, String> hgetAll = client.hgetAll(kv);
                    response.put("commandData", hgetAll.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sorts by execution time, longest first; ties return 0, and because Collections.sort is
     * stable, tied entries keep their original order.
     */
    private static class SlowLogComparator implements Comparator<Slowlog> {
        @Override
        public int compare(Slowlog o1, Slowlog o2) {
            if (o1.getExecutionTime() > o2.getExecutionTime()) {
                return -1;
            } else if (o1.getExecutionTime() == o2.getExecutionTime()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
