/*
 * Reads and writes alarm configurations in the T_MONITOR_ALARM_CONFIG table, mapping each row to
 * an AlarmInfo whose metric, action and extension parts are stored as JSON text and whose two
 * flags are stored as "1" or "0". SQL comes from the inherited builders, is wrapped in a DBRequest
 * with positional arguments and run through MetadataFactory.getStatement(). saveAlarm looks a row
 * up by id and then inserts or updates it, while findConfigPage and getConfigTotal apply the same
 * name and update-time filters so a page and its total describe the same rows.
 */
package kd.bos.eye.api.alarm.db;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmExtInfo;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.login.utils.DateUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 告警配置的读取
 *
 */
public class AlarmConfigDbHelper extends AlarmBaseDbHelper {

    /**
     * Stored value for a true flag; any other stored value reads back as false.
     */
    public static final String ONE_STR = "1";

    /**
     * 更新已存在的键值对内容
     *
     * @param key   键
     * @param value 对应的值
     */
    public static void saveKeyValue(String key, String value) {
        // Only the first entry found under the key in the alarm config module is changed; when
        // none exists nothing is written, so this never creates a key.
        List<ConfigEntity> configEntityList = ConfigDbHelper.getConfigsByKey(key, ConfigModule.ALARM_CONFIG.getNumber());
        if (CollectionUtils.isNotEmpty(configEntityList)) {
            ConfigEntity configEntity = configEntityList.get(0);
            configEntity.setValue(value);
            ConfigDbHelper.updateConfigToDb(configEntity);
        }
    }

    /**
     * 将告警信息保存
     *
     * @param alarmInfo 告警信息
     */
    public static void saveAlarm(AlarmInfo alarmInfo) throws IOException {
        DBRequest dbRequest = new DBRequest();

        long id = alarmInfo.getId();
        LocalDateTime updateTime = alarmInfo.getUpdateTime();
        // A missing update time is filled with the current time so the stored row always carries
        // one.
        if (updateTime == null) {
            updateTime = LocalDateTime.now();
        }

        // The existence check and the write are separate statements, so the choice between insert
        // and update depends on the row found at this moment.
        if (getAlarmInfoById(id) == null) {
            List<Object> insertList = new ArrayList<>(1);
            // Values are bound positionally without column names, so this list must keep the same
            // length and order as DBFields.AlarmConfig.getAllFields().
            String insertSql = buildInsertSql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields().length);
            Collections.addAll(insertList, new Serializable[]{
                    alarmInfo.getId(),
                    alarmInfo.getName(),
                    alarmInfo.getDes(),
                    alarmInfo.isActionEnabled() ? ONE_STR : "0",
                    alarmInfo.isAndMetric() ? ONE_STR : "0",
                    JSONUtils.toString(alarmInfo.getMetricInfoList()),
                    JSONUtils.toString(alarmInfo.getActionInfoList()),
                    alarmInfo.getUpdateUser(),
                    updateTime,
                    JSONUtils.toString(alarmInfo.getAlarmExtInfo())
            });
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        } else {
            List<Object> updateList = new ArrayList<>(10);
            // The id is bound last because the fid filter placeholder follows all set
            // placeholders; the nine values before it must match the order of
            // getUpdateFields("fid").
            String updateSql = buildUpdateSql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getUpdateFields("fid"), new String[]{"fid"});
            Collections.addAll(updateList, new Serializable[]{
                    alarmInfo.getName(),
                    alarmInfo.getDes(),
                    alarmInfo.isActionEnabled() ? ONE_STR : "0",
                    alarmInfo.isAndMetric() ? ONE_STR : "0",
                    JSONUtils.toString(alarmInfo.getMetricInfoList()),
                    JSONUtils.toString(alarmInfo.getActionInfoList()),
                    alarmInfo.getUpdateUser(),
                    updateTime,
                    JSONUtils.toString(alarmInfo.getAlarmExtInfo()),
                    alarmInfo.getId()
            });
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        }
    }

    /**
     * 根据ID删除配置
     *
     * @param id
     */
    public static void delAlarmById(long id) {
        DBRequest dbRequest = new DBRequest();
        List<Object> deleteList = new ArrayList<>(1);
        // Removes the row whose fid equals id; an id with no row deletes nothing.
        Collections.addAll(deleteList, id);
        String deleteSql = buildDeleteSql("T_MONITOR_ALARM_CONFIG", new String[]{"fid"});
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        MetadataFactory.getStatement().executeDelete(dbRequest);
    }

    /**
     * 根据ID来获取配置信息
     *
     * @param id
     * @return
     */
    public static AlarmInfo getAlarmInfoById(long id) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, id);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{"fid"});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        // Only the first matching row is used; null means no row has this id, which saveAlarm
        // relies on to choose an insert.
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            return resultToAlarmInfo(results.get(0));
        }
        return null;
    }

    /**
     * 根据名称来获取配置信息
     *
     * @param name 名称
     * @return
     */
    public static AlarmInfo getAlarmInfoByName(String name) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, name);
        DBRequest dbRequest = new DBRequest();
        // Names are matched exactly; if several rows share a name, the first row returned is used.
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{"fname"});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            return resultToAlarmInfo(results.get(0));
        }
        return null;
    }

    /**
     * 获取所有的配置信息
     *
     * @return
     */
    public static List<AlarmInfo> getAlarmInfos() throws IOException {
        DBRequest dbRequest = new DBRequest();
        // An empty filter array builds an unfiltered select over every row.
        String querySql = buildQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), new String[]{});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, new ArrayList<>(0)));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            List<AlarmInfo> alarmInfos = new ArrayList<>(8);
            for (Result result : results) {
                alarmInfos.add(resultToAlarmInfo(result));
            }
            return alarmInfos;
        }
        // No rows yields null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * 将result转换为AlarmInfo
     *
     * @param result
     * @return
     * @throws IOException
     */
    private static AlarmInfo resultToAlarmInfo(Result result) throws IOException {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setId(Long.parseLong(result.getString("fid")));
        alarmInfo.setName(result.getString("fname"));
        alarmInfo.setDes(result.getString("fdes"));
        // Column fisaddmetrics feeds the AND-metric flag that saveAlarm writes from isAndMetric.
        alarmInfo.setAndMetric(ONE_STR.equals(result.getString("fisaddmetrics")));
        alarmInfo.setUpdateUser(result.getString("fupdateuser"));
        // The fupdatetime text is cut to its first 19 characters by parseStrToLDT before parsing.
        alarmInfo.setUpdateTime(parseStrToLDT(result.getString("fupdatetime")));
        alarmInfo.setActionEnabled(ONE_STR.equals(result.getString("fenableaction")));
        // Action and metric JSON are cast into lists of ActionInfo and MetricInfo and added to the
        // new AlarmInfo.
        alarmInfo.addActionInfoList((List) JSONUtils.cast(
                result.getString("factions"), ArrayList.class, new Class[]{ActionInfo.class}));
        alarmInfo.addMetricInfoList((List) JSONUtils.cast(result.getString("fmetrics"),
                ArrayList.class, new Class[]{MetricInfo.class}));
        String extJson = result.getString("fextjson");
        // An empty fextjson leaves the extension info unset instead of parsing it.
        if (StringUtils.isNotEmpty(extJson)) {
            alarmInfo.setAlarmExtInfo((AlarmExtInfo) JSONUtils.cast(extJson, AlarmExtInfo.class));
        }
        return alarmInfo;
    }

    /**
     * 按名称模糊匹配和更新时间分页查询配置
     */
    public static List<Map<String, String>> findConfigPage(String alarmConfigName, String updateTime, int page, int size) {
        List<Map<String, String>> resultList = null;
        List<String> queryList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        // The builder gets null filters so it stops after the table name, leaving the where clause
        // to the optional name and time conditions added below.
        String selectSql = buildTopQuerySql("T_MONITOR_ALARM_CONFIG", DBFields.AlarmConfig.getAllFields(), null, page, size);
        sb.append(selectSql);
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            sb.append(" where fname like ? ");
            // DM and Oracle need an explicit escape character for the escaped percent sign to be
            // matched literally.
            if (needContainEscape()) {
                sb.append(" escape '\\' ");
            }
            // Percent signs typed by the user are escaped so they match literally, and the value
            // is wrapped in % for a substring match, e.g. "cpu" binds as "%cpu%".
            alarmConfigName = alarmConfigName.replace("%", "\\%");
            queryList.add("%" + alarmConfigName + "%");
        }
        if (StringUtils.isNotEmpty(updateTime)) {
            // The time condition opens the where clause only when no name condition was added,
            // since queryList grows by one per condition.
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            // Rows updated at or after the given time string are kept, and the descending order on
            // fupdatetime puts the newest first.
            sb.append("fupdatetime >=? ");
            queryList.add(updateTime);
        }
        sb.append(" order by fupdatetime desc");

        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            resultList = new ArrayList<Map<String, String>>(retunList.size());
            for (Result row : retunList) {
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("id", row.getString("fid"));
                tempMap.put("alarmConfigName", row.getString("fname"));
                tempMap.put("des", row.getString("fdes"));
                tempMap.put("extJson", row.getString("fextjson"));
                tempMap.put("enableAction", row.getString("fenableaction"));
                tempMap.put("updateUser", row.getString("fupdateuser"));
                // The stored time is parsed and reformatted so every row reports it as yyyy-MM-dd
                // HH:mm:ss.
                tempMap.put("updateTime", DateUtils.formatDate(DateUtils.parseDateTime(row.getString("fupdatetime"), "yyyy-MM-dd HH:mm:ss"), new Object[]{"yyyy-MM-dd HH:mm:ss"}));
                tempMap.put("isAddMetrics", row.getString("fisaddmetrics"));
                tempMap.put("metrics", row.getString("fmetrics"));
                tempMap.put("actions", row.getString("factions"));
                resultList.add(tempMap);
            }
            return resultList;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, new Object[]{e});
        }
    }

    /**
     * 获取符合条件的记录总数
     *
     * @param alarmConfigName
     * @param updateTime
     * @return
     */
    public static int getConfigTotal(String alarmConfigName, String updateTime) {
        List<String> queryList = new ArrayList<>(2);
        String[] filterFields = null;
        StringBuilder sb = new StringBuilder();
        // filterFields is null so the count covers the whole table until the conditions below are
        // appended.
        String selectSql = buildTotalSql("T_MONITOR_ALARM_CONFIG", filterFields);
        sb.append(selectSql);
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            // The same name filter as findConfigPage, including the escape handling, is applied so
            // the total matches the paged rows.
            sb.append("fname like ? ");
            if (needContainEscape()) {
                sb.append(" escape '\\' ");
            }
            alarmConfigName = alarmConfigName.replace("%", "\\%");
            queryList.add("%" + alarmConfigName + "%");
        }
        if (StringUtils.isNotEmpty(updateTime)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append("fupdatetime >=? ");
            queryList.add(updateTime);
        }

        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            // The count comes back under the alias total set by buildTotalSql; the single row is
            // read and parsed to int, and any failure becomes a KDException.
            return Integer.parseInt(retunList.get(0).getString("total"));

        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, new Object[]{e});
        }
    }
}
