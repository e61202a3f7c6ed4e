/*
 * Static entry points that run XDB operations under a given ExtContext. Most methods open the
 * context with setupThread and a new MetricsCollector in one try-with-resources. The collector
 * closes first, then the closer closes the cache and restores the previous context, on success and
 * on failure alike. Through ExtInit's provider, the XDB calls inside get their connections from
 * this context's holder. On failure, the performance metric is flagged and a call stack is logged
 * with the SQL or an operation label, then the same exception is rethrown.
 */
package kd.bos.xdb.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public class ExtXDB {
    /**
     * Taken once when the class loads and shared by every call.
     */
    private static XDB xdb = XDB.get();

    public static QueryTimeout timeout(int seconds) {
        return xdb.timeout(seconds);
    }

    /**
     * Does nothing unless performance metrics are on. Otherwise it marks the metric as an
     * execution error and logs "Execute error: " followed by msg.
     */
    private static void logQueryMetricsCallStack(MetricsCollector mc, String msg) {
        if (mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
            pm.setExecuteError(true);
            // 设置执行异常标记
            pm.setMetricFlag(MetricFlagEnum.executeError);
            // 记录执行异常日志
            pm.logCallStack("Execute error: " + msg);
        }
    }

    /**
     * The context and cache stay installed for the whole callable, so any XDB calls inside it use
     * ctx's connections and are timed by this collector.
     */
    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             // 包装查询性能记录对象
             MetricsCollector mc = MetricsCollector.createCollector()) {
            T result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                // The catch runs before the resources close, so the error is recorded while the
                // collector is still open.
                logQueryMetricsCallStack(mc, "call");
                throw e;
            }
            return result;
        }
    }

    /**
     * Unlike the other methods, this installs no context or collector. The connection comes from
     * whatever context is already current, and errors go to the collector that is already current.
     */
    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        try {
            return xdb.query(sql, params);
        } catch (Exception e) {
            // Inside call this is the collector that call opened.
            logQueryMetricsCallStack(MetricsCollector.getCurrent(), sql);
            throw e;
        }
    }

    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            List<SQLInfo> infos = null;
            try {
                infos = xdb.extractSQLs(sql, params);
            } catch (Exception e) {
                logQueryMetricsCallStack(mc, sql);
                throw e;
            }
            return infos;
        }
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            int updated = 0;
            try {
                updated = xdb.update(sql, params);
            } catch (Exception e) {
                logQueryMetricsCallStack(mc, sql);
                throw e;
            }
            return updated;
        }
    }

    public static boolean execute(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            boolean execute = false;
            try {
                execute = xdb.execute(sql, params);
            } catch (Exception e) {
                logQueryMetricsCallStack(mc, sql);
                throw e;
            }
            return execute;
        }
    }

    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            int[] counts = null;
            try {
                counts = xdb.executeBatch(sql, paramsList);
            } catch (Exception e) {
                // The error is logged under the SQL text only, not the parameter rows.
                logQueryMetricsCallStack(mc, sql);
                throw e;
            }
            return counts;
        }
    }

    public static int[] executeBatch(ExtContext ctx, String... sqls) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            int[] counts = null;
            try {
                counts = xdb.executeBatch(sqls);
            } catch (Exception e) {
                // The SQL list is joined for the log, e.g. {"a","b"} gives "[a, b]".
                logQueryMetricsCallStack(mc, Arrays.asList(sqls).toString());
                throw e;
            }
            return counts;
        }
    }

    public static boolean existTable(ExtContext ctx, String tableName) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            boolean existTable = false;
            try {
                existTable = xdb.existTable(tableName);
            } catch (Exception e) {
                // There is no SQL here, so the log label is the operation name plus the table.
                logQueryMetricsCallStack(mc, "existTable " + tableName);
                throw e;
            }
            return existTable;
        }
    }

    public static String[] getExistShardingTables(ExtContext ctx, String tableName) throws SQLException {
        try (ExtContextThreadCloser rt = ctx.setupThread();
             MetricsCollector mc = MetricsCollector.createCollector()) {
            String[] existShardingTables = null;
            try {
                existShardingTables = xdb.getExistShardingTables(tableName);
            } catch (Exception e) {
                // As in existTable, the label names the operation because no SQL text exists.
                logQueryMetricsCallStack(mc, "getExistShardingTables " + tableName);
                throw e;
            }
            return existShardingTables;
        }
    }
}
