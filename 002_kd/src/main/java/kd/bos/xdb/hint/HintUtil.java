/*
 * Prepends metrics hint comments to SQL text.
 */
package kd.bos.xdb.hint;

public final class HintUtil {

    /**
     * When both flags are set the performance hint ends up first, ahead of the action hint and the
     * SQL.
     */
    public static String addMetricsHint(String sql, boolean action, boolean performance) {
        if (action) {
            sql = HintConst.XDB_ACTION_METRICS + sql;
        }
        if (performance) {
            sql = HintConst.XDB_PERFORMANCE_METRICS + sql;
        }
        return sql;
    }

}
