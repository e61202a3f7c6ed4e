/*
 * Lists each alarm record that ExceptionQueryHandler.records selects as a flat JSON row. It uses
 * the same time, ip and app filter as the per-node counts, so the rows add up to those counts.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.appha.entity.TimeRangeParam;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * The exceptions (alarm records) of the body's node (ip, appName) that began in its time range.
 */
public class ExceptionDetailsHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The body is parsed before respond, so respond only wraps building the list.
        TimeRangeParam param = ExchangeVueUtils.parseJsonFromPost(exchange, TimeRangeParam.class);
        respond(exchange, () -> {
            List<Map<String, Object>> list = new ArrayList<>();
            // Rows follow the order of records: grouped by RecordState order, then in the order
            // the database returns them.
            for (RecordInfo record : ExceptionQueryHandler.records(param)) {
                Map<String, Object> map = new LinkedHashMap<>(12);
                map.put("id", String.valueOf(record.getId()));
                map.put("appName", record.getAppName());
                map.put("ip", record.getIp());
                map.put("alarmName", record.getAlarmName());
                map.put("level", record.getLevel());
                map.put("metricName", record.getMetricName());
                // State and both times go through String.valueOf. Times come out as
                // LocalDateTime's ISO-8601 text, and nulls come out as "null".
                map.put("state", String.valueOf(record.getState()));
                map.put("alarmMsg", record.getAlarmMsg());
                map.put("startTime", String.valueOf(record.getStartTime()));
                map.put("lastTime", String.valueOf(record.getLastTime()));
                map.put("totalNumber", record.getTotalNumber());
                list.add(map);
            }
            return list;
        });
    }
}
