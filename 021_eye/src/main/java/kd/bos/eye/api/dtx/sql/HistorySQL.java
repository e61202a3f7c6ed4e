/*
 * Each constant is a report query template whose %s takes the where clause; getCompleteSql builds
 * that clause from the filter and returns it with the matching positional values. All templates
 * share the same joins, so the seven counts mean the same in every report.
 */
package kd.bos.eye.api.dtx.sql;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.util.StringUtils;

/**
 * The report queries on t_cbs_dtx_transaction. Status codes are GlobalTxStatus': 4 committed,
 * 5 rolled back, 6 rollback failed, 7 commit failed. A transaction with a retry record (trigger
 * type 2 manual, 3/4 task or auto compensation) that has ended (4, 5) counts as repaired; one still
 * failed (6, 7) as not repaired; both kinds count as exceptions.
 */
public enum HistorySQL {

    SCENE_VIEW_SQL("select t.fscenes_tx_id as sceneId, " + Counts.COLUMNS + Counts.FROM + "%s group by t.fscenes_tx_id"),

    /**
     * Without a group by, it returns one row of counts over every matching transaction.
     */
    TENANT_VIEW_SQL("select " + Counts.COLUMNS + Counts.FROM + "%s"),

    /**
     * Appends "and" right after %s, which works because the clause always starts with " where 1 =
     * 1".
     */
    NOT_REPAIR_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName" + Counts.FROM
            + "%s and t.fstatus in (6, 7) order by t.fcreate_time");

    private final String sql;

    HistorySQL(String sql) {
        this.sql = sql;
    }

    /**
     * The SQL with the conditions of the parameter, under "sql", and its values, under "params".
     */
    public Map<String, Object> getCompleteSql(ReporterSearchParam param) {
        StringBuilder where = new StringBuilder(" where 1 = 1");
        List<Object> params = new ArrayList<>(4);
        if (param != null) {
            String[] range = param.getDateRange();
            // Only a pair with two non-empty ends filters; a one-element array or an empty end
            // leaves the dates unfiltered.
            if (range != null && range.length > 1 && StringUtils.isNotEmpty(range[0]) && StringUtils.isNotEmpty(range[1])) {
                where.append(" and t.fcreate_time >= ? and t.fcreate_time < ?");
                params.add(toTimestamp(range[0]));
                params.add(toTimestamp(range[1]));
            }
            if (StringUtils.isNotEmpty(param.getSceneId())) {
                where.append(" and t.fscenes_tx_id = ?");
                // Throws NumberFormatException for a non-numeric scene id before any SQL runs.
                params.add(Long.parseLong(param.getSceneId()));
            }
            if (StringUtils.isNotEmpty(param.getXid())) {
                where.append(" and t.fxid = ?");
                params.add(param.getXid());
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("sql", String.format(sql, where));
        // Values are added in the order their placeholders appear, which positional binding relies
        // on.
        result.put("params", params.toArray());
        return result;
    }

    private static Timestamp toTimestamp(String date) {
        String d = date.trim();
        // Text of ten characters or fewer is taken as a date alone and starts at midnight; longer
        // text must match the pattern with seconds, so a time of "HH:mm" alone fails to parse.
        if (d.length() <= 10) {
            return Timestamp.valueOf(LocalDate.parse(d).atStartOfDay());
        }
        return Timestamp.valueOf(LocalDateTime.parse(d, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    private static final class Counts {
        private static final String REPAIRED = "t.fstatus in (4, 5) and r.fxid is not null";
        /**
         * Example: a committed transaction (4) with one retry of trigger type 3 has fmanual 0, so
         * it counts once each in totals, successes, exceptions and autoRepairs.
         */
        static final String COLUMNS = "count(1) as totals,"
                + " sum(case when t.fstatus = 4 then 1 else 0 end) as successes,"
                + " sum(case when t.fstatus = 5 then 1 else 0 end) as rollbacks,"
                + " sum(case when t.fstatus in (6, 7) or r.fxid is not null then 1 else 0 end) as exceptions,"
                + " sum(case when " + REPAIRED + " and r.fmanual = 0 then 1 else 0 end) as autoRepairs,"
                + " sum(case when " + REPAIRED + " and r.fmanual > 0 then 1 else 0 end) as manualRepairs,"
                + " sum(case when t.fstatus in (6, 7) then 1 else 0 end) as notRepairs";
        /**
         * The left join keeps transactions with no retry record (r.fxid null); the inner join
         * drops from every count any transaction whose scene row is missing.
         */
        static final String FROM = " from t_cbs_dtx_transaction t"
                + " inner join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id"
                + " left join (select fxid, sum(case when ftrigger_type = 2 then 1 else 0 end) as fmanual"
                + " from t_cbs_dtx_retry_stat where ftrigger_type in (2, 3, 4) group by fxid) r on r.fxid = t.fxid";
    }
}
