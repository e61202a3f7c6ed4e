/*
 * Counts alarm records per node (app name plus ip) within a time range. records() does the
 * selection and is shared with ExceptionDetailsHandler: it gets the range from Utils, queries the
 * database once per RecordState, and keeps each record whose start lies in the range and whose ip
 * and app match the non-empty filters.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.time.ZoneId;

import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.appha.entity.TimeRangeParam;
import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.StringUtils;

/**
 * The exceptions (alarm records) of each node that began in the body's time range (the last day
 * when none), counted per app and ip.
 */
public class ExceptionQueryHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        TimeRangeParam param = ExchangeVueUtils.parseJsonFromPost(exchange, TimeRangeParam.class);
        respond(exchange, () -> {
            Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
            for (RecordInfo record : records(param)) {
                // The key joins app and ip with "|". Records of app "a" on two ips give two
                // entries, and a second record for the same pair reuses the entry.
                Map<String, Object> node = nodes.computeIfAbsent(record.getAppName() + "|" + record.getIp(), k -> {
                    Map<String, Object> map = new LinkedHashMap<>(4);
                    map.put("appName", record.getAppName());
                    map.put("ip", record.getIp());
                    map.put("count", 0);
                    return map;
                });
                // The count starts at 0 when the entry is made, so a node's first record brings it
                // to 1.
                node.put("count", (int) node.get("count") + 1);
            }
            // Nodes appear in the order their first record was seen, and nodes with no records are
            // absent.
            return new ArrayList<>(nodes.values());
        });
    }

    /**
     * The alarm records in every state that began in the range, of the param's ip and app if given.
     */
    static List<RecordInfo> records(TimeRangeParam param) throws Exception {
        // range[0] is the start and range[1] is the end, as Dates.
        Date[] range = Utils.getQueryDateTimeRange(param);
        List<RecordInfo> result = new ArrayList<>();
        // One query per state collects records in every state, including restored ones.
        for (RecordState state : RecordState.values()) {
            for (RecordInfo record : AlarmRecordDbHelper.findRecordInfosByState(state.name())) {
                if (record.getStartTime() == null) {
                    continue;
                }
                // The stored LocalDateTime has no zone, so it is placed in the JVM's default zone
                // before being compared with the range Dates.
                Date start = Date.from(record.getStartTime().atZone(ZoneId.systemDefault()).toInstant());
                // before and after are strict, so a start equal to either bound is kept. The ip
                // and app filters apply only when non-empty and must match exactly.
                if (start.before(range[0]) || start.after(range[1])
                        || (param != null && StringUtils.isNotEmpty(param.getIp()) && !param.getIp().equals(record.getIp()))
                        || (param != null && StringUtils.isNotEmpty(param.getAppName()) && !param.getAppName().equals(record.getAppName()))) {
                    continue;
                }
                result.add(record);
            }
        }
        return result;
    }
}
