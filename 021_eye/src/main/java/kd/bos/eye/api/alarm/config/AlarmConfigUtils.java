/*
 * Reads and refreshes the alarm monitoring settings kept in ZK under
 * "<cluster>/runtime/monitor/config/haMonitorConfig", one node per config key. The getters read a
 * node and interpret it: both flags are true only for the exact string "true", and the interval
 * gets a default and a floor. onChanged is the write path: it reloads one key from the database,
 * adds default actions to alarm lists, and saves the result back to that key's node. A static list
 * collects AlarmConfigListener instances for other code to fetch.
 */
package kd.bos.eye.api.alarm.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

/**
 * 告警的配置工具类
 */
public class AlarmConfigUtils {

    //  告警的配置目录
    private static final String PATH_SUFFIX = "/runtime/monitor/config/haMonitorConfig";

    public static final String TRUE_STR = "true";

    /**
     * Shared by all callers and only ever appended to here; getListenerList hands out this same
     * list.
     */
    private static List<AlarmConfigListener> listenerList = new ArrayList<>();

    public static void addAlarmConfigListener(AlarmConfigListener alarmConfigListener) {
        listenerList.add(alarmConfigListener);
    }

    public static List<AlarmConfigListener> getListenerList() {
        return listenerList;
    }

    public static boolean isInitialized() {
        return TRUE_STR.equals(EyeZkFactory.getValue(getZkPath("ha.mc.config.init")));
    }

    public static boolean isEnable() {
        return TRUE_STR.equals(EyeZkFactory.getValue(getZkPath("ha.monitor.config.enable")));
    }

    public static int getIntervalSecondes(){
        return getInterval(EyeZkFactory.getValue(getZkPath("ha.monitor.config.interval")));
    }

    public static String getAlarmListJson() {
        return EyeZkFactory.getValue(getZkPath("ha.monitor.config.alarmList"));
    }

    public static String getActionListJson() {
        // Always returns an empty string; no ZK node is read.
        return "";
    }

    /**
     * Only the four known keys are accepted; any other key throws KDException before anything is
     * written.
     */
    public static void onChanged(String changeConfigKey) throws IOException {
        String path = getZkPath(changeConfigKey);
        String value = null;
        if ("ha.monitor.config.enable".equals(changeConfigKey) || "ha.monitor.config.interval".equals(changeConfigKey) || "ha.mc.config.init".equals(changeConfigKey)) {
            //从数据库获取配置
            value = ConfigDbHelper.getValueByKeyFromDB(changeConfigKey);
        }else if ("ha.monitor.config.alarmList".equals(changeConfigKey)) {
            //从数据库获取所有配置数据
            List<AlarmInfo> alarmInfos = AlarmConfigDbHelper.getAlarmInfos();
            // When the database holds no alarms, value stays null and the node is later saved as
            // an empty string.
            if (alarmInfos != null && !alarmInfos.isEmpty()) {
                for (AlarmInfo alarmInfo : alarmInfos) {
                    // 添加默认的告警记录与打印日志动作
                    alarmInfo.addActionInfo(new ActionInfo("MonitorRecord", "告警记录"));
                    alarmInfo.addActionInfo(new ActionInfo(SupportAction.LOGGER.getType(), SupportAction.LOGGER.getName()));
                }
                value = AlarmListParse.parseAlarmInfosToJson(alarmInfos);

            }
        }else {
            throw new KDException(BosErrorCode.bOS, "unsupported changeConfigKey:" + changeConfigKey);
        }
        // The node is never written with null; a missing database value is stored as "".
        if (value == null){
            value = "";
        }
        EyeZkFactory.saveZK(path, value);
    }

    private static String getZkPath(String configKey){
        // With cluster "c1", key "ha.monitor.config.enable" maps to
        // "c1/runtime/monitor/config/haMonitorConfig/ha.monitor.config.enable".
        return getZKDirector() + '/' + configKey;
    }

    public static String getZKDirector() {
        return Instance.getClusterName() + PATH_SUFFIX;
    }

    /**
     * Blank input falls back to "15". Values of 10 or less become 10, so "5" gives 10 and " 30 "
     * gives 30. Non-numeric text throws NumberFormatException.
     */
    private static int getInterval(String intervalStr){
        if (StringUtils.isEmpty(intervalStr)) {
            intervalStr = "15";
        }
        intervalStr = intervalStr.trim();
        int interval = Integer.parseInt(intervalStr);
        if (interval <= 10) {
            interval = 10;
        }
        return interval;
    }

}
