/*
 * Collects the primary-key temp-table pool's settings and counters from PKTempTableConfig and
 * PKTempTableStats into one map and returns it as JSON. When the registry type is db, the
 * per-instance count is queried on a pool thread through ThreadPools.executeOnce. The request
 * thread blocks on a latch until that query finishes. Crash-node statistics are turned into rows
 * of instance id, crash count and table count. Any exception replaces the data with code 1 and the
 * stack trace as the message.
 */
package kd.bos.eye.api.temptable;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.bundle.BosRes;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

/**
 * 直连方式的临时表池监控查询
 */
public class TempTableHandler extends AbstractHttpHandler {
    /**
     * Column names for each row that getPKTempTableConfig returns.
     */
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String DESC = "desc";
    /**
     * Resource-bundle project that the BosRes descriptions are read from.
     */
    private static final String PROJECT_NAME = "bos-eye";


    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        Map<String, Object> retMap = new HashMap<>(16);
        try {
            // 异步进行db的临时表查询
            CountDownLatch latch = new CountDownLatch(1);
            // 是否启用了临时表池
            boolean noPool = PKTempTableConfig.isNoPool();
            PKTempTableRegistry.RegistryType registryType = PKTempTableConfig.getRegistryType();

            retMap.put("configTable", getPKTempTableConfig());
            retMap.put("unCheck", PKTempTableStats.getUncheck());
            retMap.put("timeouts", PKTempTableStats.getTimeout());
            retMap.put("unRelease", PKTempTableStats.getUnRelease());
            retMap.put("borrowed", PKTempTableStats.getBorrowed());

            retMap.put("release", PKTempTableStats.getReleased());
            retMap.put("usedInPool", PKTempTableStats.getUsedInPool());

            retMap.put("poolTotal", PKTempTableStats.getPoolTotal());
            retMap.put("noPool", noPool);
            retMap.put("registryType", registryType);

            // For any other registry type, the query is skipped and the reply has no tempInstances
            // key.
            if (registryType == PKTempTableRegistry.RegistryType.db) {
                // 查询所有临时表统计数
                ThreadPools.executeOnce("query t_pktemp_instance", () -> {
                    try {
                        // retMap is a plain HashMap written from another thread. The
                        // countDown/await pairing makes this write visible before the map is
                        // serialized.
                        retMap.put("tempInstances", PKTempTableStats.getPKTempInstanceInDB());
                    } finally {
                        // Counting down in finally releases the waiting request thread even if the
                        // query throws. Such an exception is not seen here, and tempInstances is
                        // then simply absent.
                        latch.countDown();
                    }
                });
                // The wait has no timeout. An interrupt raises InterruptedException, which the
                // catch below turns into code 1.
                latch.await();
            }

            List<Map<String, Object>> crashTable = new ArrayList<>(32);
            Iterator<Map.Entry<String, Integer[]>> iterator = PKTempTableStats.getCrashNode().entrySet().iterator();
            while (iterator.hasNext()) {
                Map<String, Object> crashMap = new HashMap<>(8);
                Map.Entry<String, Integer[]> next = iterator.next();
                crashMap.put("instanceId", next.getKey());
                // Index 0 is read as the crash count and index 1 as the table count: "node1"
                // mapped to [3, 12] becomes {instanceId: node1, crashTimes: 3, tableNum: 12}. An
                // array shorter than two elements throws, and the whole reply becomes the error.
                Integer[] value = next.getValue();
                crashMap.put("crashTimes", value[0]);
                crashMap.put("tableNum", value[1]);
                crashTable.add(crashMap);
            }
            retMap.put("crashTable", crashTable);

            response.setMsg("success");
            response.setCode(0);
            response.setData(retMap);
        } catch (Exception e) {
            response.setCode(1);
            // Data stays unset on failure, so nothing gathered before the exception is returned.
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Builds twelve rows in a fixed order, each with the property name as key, its current value
     * and a localized description. Boolean settings are converted to strings, while the other
     * values keep the type their getter returns.
     */
    private List<Map<String, Object>> getPKTempTableConfig() {
        List<Map<String, Object>> configTable = new ArrayList<>(16);
        Map<String, Object> item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.registry");
        item.put(VALUE, PKTempTableConfig.getRegistryType());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_1", "注册类型zookeeper/db(缺省db)"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.nopool");
        // The string "true" or "false" here differs from the boolean that handle0 puts under
        // "noPool".
        item.put(VALUE, String.valueOf(PKTempTableConfig.isNoPool()));
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_2", "是否启用临时表池"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.withindex");
        item.put(VALUE, String.valueOf(PKTempTableConfig.isTempWithIndex()));
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_3", "是否为临时表创建索引"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.clearservice.interval_minute");
        item.put(VALUE, PKTempTableConfig.getClearIntervalMinute());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_4", "临时表清理间隔时间(分钟)"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.timeout_minute");
        item.put(VALUE, PKTempTableConfig.getTimeoutMinute());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_5", "临时表超时时间(分钟)"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.big_string_length");
        item.put(VALUE, PKTempTableConfig.getBigStringLength());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_6", "表字符列长度"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.clearservice.startup_delay_minute");
        item.put(VALUE, PKTempTableConfig.getClearStartupDelayMinute());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_7", "表清理服务延时启动时间(分钟)"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.pool.maxTotal");
        item.put(VALUE, PKTempTableConfig.getPoolMaxTotal());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_8", "临时表池最大临时表数"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.pool.maxIdle");
        item.put(VALUE, PKTempTableConfig.getPoolMaxIdle());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_9", "临时表池最大空闲表数"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.pool.minIdle");
        item.put(VALUE, PKTempTableConfig.getPoolMinIdle());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_10", "临时表池最小空闲表数"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.pool.maxWait");
        item.put(VALUE, PKTempTableConfig.getPoolMaxWait());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_11", "临时表池最大等待时间(毫秒)"));
        configTable.add(item);

        item = new HashMap<>(3);
        item.put(KEY, "db.pktemp.release_thread");
        item.put(VALUE, PKTempTableConfig.getReleaseThread());
        item.put(DESC, BosRes.get(PROJECT_NAME,"TempTableHandler_12", "临时表回收任务线程数"));
        configTable.add(item);

        return configTable;
    }
}
