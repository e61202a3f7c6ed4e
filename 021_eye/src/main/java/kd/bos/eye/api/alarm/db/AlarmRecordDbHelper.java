/*
 * Builds SQL for the alarm record table with helpers inherited from AlarmBaseDbHelper and runs it
 * through MetadataFactory's statement. Rows come back either as RecordInfo objects or as string
 * maps for the console. Values are bound as parameters in the column order of
 * DBFields.AlarmRecord, which the insert depends on because it names no columns. The page query
 * and the total query share one where builder, so a page and its count always use the same
 * filters.
 */
package kd.bos.eye.api.alarm.db;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.util.StringUtils;

/**
 * 告警记录(T_MONITOR_ALARM_RECORD)的读写
 */
public class AlarmRecordDbHelper extends AlarmBaseDbHelper {

    private static final String TABLE = "T_MONITOR_ALARM_RECORD";

    /**
     * 按id插入或更新一条记录
     */
    public static void saveRecord(RecordInfo record) {
        DBRequest dbRequest = new DBRequest();
        List<Serializable> values = new ArrayList<>(15);
        // The values run in column order from fappname to fextjson and leave out the id, so one
        // list can serve both the update and the insert. A null ext JSON is written as a single
        // space.
        Collections.addAll(values, record.getAppName(), record.getIp(), record.getAlarmId(), record.getAlarmName(),
                record.getLevel(), record.getMetricName(), record.getState().getDesc(), record.getAlarmMsg(),
                record.getStartTime(), record.getLastTime(), record.getTotalNumber(), record.getDuration(),
                record.getRestoreTime(), record.getExtJson() == null ? " " : record.getExtJson());
        List<Object> idParam = Collections.singletonList(record.getId());
        // All three requests go out in one execute call, and the lookup by fid is what lets it
        // choose between the insert and the update.
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(
                buildQuerySql(TABLE, new String[]{"fid"}, new String[]{"fid"}), idParam));
        List<Serializable> insertValues = new ArrayList<>(values);
        // The insert binds fid first to match the table order, e.g. [id, appName, ip, alarmId, …].
        insertValues.add(0, record.getId());
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(
                buildInsertSql(TABLE, DBFields.AlarmRecord.getAllFields().length), insertValues));
        // The update sets every column except fid and binds the id last, for the fid = ?
        // condition.
        values.add(record.getId());
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(
                buildUpdateSql(TABLE, DBFields.AlarmRecord.getUpdateFields("fid"), new String[]{"fid"}), values));
        MetadataFactory.getStatement().execute(dbRequest);
    }

    /**
     * 本IP、告警、指标已有记录的id(每组至多一条, 唯一索引 IDX_T_MONITOR_ALARM_RECORD_IAM), 没有时为null
     */
    public static Long findRecordId(String ip, String alarmName, String metricName) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(buildQuerySql(TABLE, new String[]{"fid"},
                new String[]{"fip", "falarmname", "fmetricname"}), Arrays.asList(ip, alarmName, metricName)));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        // Only the first row is read. fid comes back as text and is parsed with Long.valueOf.
        return rows.isEmpty() ? null : Long.valueOf(rows.get(0).getString("fid"));
    }

    public static List<RecordInfo> findRecordInfosByState(String state) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(
                buildQuerySql(TABLE, DBFields.AlarmRecord.getAllFields(), new String[]{"fstate"}), Collections.singletonList(state)));
        List<RecordInfo> records = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
            records.add(toRecordInfo(row));
        }
        return records;
    }

    /**
     * 按告警名称(模糊)、状态、告警开始时间(不早于)分页查询, 新的在前
     */
    public static List<Map<String, String>> findRecordPage(String alarmConfigName, String state, String alarmTime, int page, int size) {
        // where() adds each value to params at the same time as its condition, so placeholders and
        // values stay in step.
        List<Object> params = new ArrayList<>(3);
        // The filters are appended as raw text after the generated paged select, followed by
        // newest-first ordering on start time.
        String sql = buildTopQuerySql(TABLE, DBFields.AlarmRecord.getAllFields(), null, page, size)
                + where(alarmConfigName, state, alarmTime, params) + " order by fstarttime desc";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<Map<String, String>> list = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
            // Keys are the camel-case names the console reads. Time columns are cut to seconds by
            // time().
            Map<String, String> map = new HashMap<>(16);
            map.put("id", row.getString("fid"));
            map.put("appName", row.getString("fappname"));
            map.put("ip", row.getString("fip"));
            map.put("alarmId", row.getString("falarmid"));
            map.put("alarmName", row.getString("falarmname"));
            map.put("level", row.getString("flevel"));
            map.put("metricName", row.getString("fmetricname"));
            map.put("state", row.getString("fstate"));
            map.put("alarmMsg", row.getString("falarmmsg"));
            map.put("startTime", time(row.getString("fstarttime")));
            map.put("lastTime", time(row.getString("flasttime")));
            map.put("totalNumber", row.getString("ftotalnumber"));
            map.put("duration", row.getString("fduration"));
            map.put("restoreTime", time(row.getString("frestoretime")));
            list.add(map);
        }
        return list;
    }

    public static int getRecordTotal(String alarmConfigName, String state, String alarmTime) {
        List<Object> params = new ArrayList<>(3);
        String sql = buildTotalSql(TABLE, null) + where(alarmConfigName, state, alarmTime, params);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        // Reads the total column of the first row of the count query and parses it as an int.
        return Integer.parseInt(MetadataFactory.getStatement().executeQuery(dbRequest).get(0).getString("total"));
    }

    private static String where(String alarmConfigName, String state, String alarmTime, List<Object> params) {
        List<String> conditions = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            // Percent signs in the search text get a backslash so they match literally, and
            // needContainEscape decides whether an explicit escape clause is added. Example: "50%"
            // becomes the pattern %50\%%.
            conditions.add(needContainEscape() ? "falarmname like ? escape '\\'" : "falarmname like ?");
            params.add('%' + alarmConfigName.replace("%", "\\%") + '%');
        }
        if (StringUtils.isNotEmpty(state)) {
            conditions.add("fstate = ?");
            params.add(state);
        }
        if (StringUtils.isNotEmpty(alarmTime)) {
            conditions.add("fstarttime >= ?");
            // The text is parsed to a LocalDateTime, and records starting at exactly that time are
            // included.
            params.add(parseStrToLDT(alarmTime));
        }
        // Conditions are joined with "and". With no filters the result is an empty string, so the
        // query is unfiltered.
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String time(String value) {
        // Keeps at most the first 19 characters, the length of yyyy-MM-dd HH:mm:ss, which drops
        // fractional seconds. Shorter values and null pass through unchanged.
        return value == null ? null : value.substring(0, Math.min(19, value.length()));
    }

    /**
     * Numeric columns are parsed from text, so fid, falarmid, ftotalnumber and fduration must be
     * present. Only frestoretime is checked for null.
     */
    private static RecordInfo toRecordInfo(Result row) {
        RecordInfo record = new RecordInfo();
        record.setId(Long.parseLong(row.getString("fid")));
        record.setAppName(row.getString("fappname"));
        record.setIp(row.getString("fip"));
        record.setAlarmId(Long.parseLong(row.getString("falarmid")));
        record.setAlarmName(row.getString("falarmname"));
        record.setLevel(row.getString("flevel"));
        record.setMetricName(row.getString("fmetricname"));
        // fstate holds the description text that saveRecord wrote from getState().getDesc().
        record.setState(RecordState.getValueOf(row.getString("fstate")));
        record.setAlarmMsg(row.getString("falarmmsg"));
        record.setStartTime(parseStrToLDT(row.getString("fstarttime")));
        record.setLastTime(parseStrToLDT(row.getString("flasttime")));
        record.setTotalNumber(Integer.parseInt(row.getString("ftotalnumber")));
        record.setDuration(Integer.parseInt(row.getString("fduration")));
        String restoreTime = row.getString("frestoretime");
        record.setRestoreTime(restoreTime == null ? null : parseStrToLDT(restoreTime));
        record.setExtJson(row.getString("fextjson"));
        return record;
    }
}
