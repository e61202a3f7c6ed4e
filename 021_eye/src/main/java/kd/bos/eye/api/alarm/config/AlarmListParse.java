/*
 * Static converters between a JSON array and a list of AlarmInfo. Both delegate to JSONUtils and
 * pass its IOException on to the caller.
 */
package kd.bos.eye.api.alarm.config;

import java.io.IOException;
import java.util.List;

import kd.bos.util.JSONUtils;

/**
 * 告警策略列表与JSON(zk的 ha.monitor.config.alarmList, 旧配置 ha.watch.alarmlist)的转换
 */
public class AlarmListParse {

    public static List<AlarmInfo> parseJsonToAlarmInfos(String json) throws IOException {
        return JSONUtils.cast(json, true, List.class, AlarmInfo.class);
    }

    public static String parseAlarmInfosToJson(List<AlarmInfo> alarmInfos) throws IOException {
        return JSONUtils.toString(alarmInfos);
    }
}
