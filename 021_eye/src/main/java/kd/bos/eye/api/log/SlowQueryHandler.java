/*
 * Handles slow-log search requests over HTTP. The POSTed JSON is read into a LogQueryRequest, and
 * its two time strings are parsed with LogQueryUtils' formatter and read as local times in the
 * system default zone. They are passed with the slow-query fields (type, ip, cost) to LogQuery.
 * The result's code, and its data or message, are copied into the JSON response. Failures return
 * code -1 with only the exception message.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;

public class SlowQueryHandler extends AbstractHttpHandler {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    /**
     * Built once per handler instance and shared by all requests. DateTimeFormatter is immutable,
     * so concurrent use is fine.
     */
    private final DateTimeFormatter formatter = LogQueryUtils.getDateTimeFormatter();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(8);
        try {
            getQueryResult(exchange, response);
            // Logged whenever getQueryResult returns, including when it stored a non-zero result
            // code.
            opLogger.opLog(exchange, OpType.OPEN, "慢日志", "查询慢日志");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("msg", "query log exception. message: " + e.getMessage());
            opLogger.opLog(exchange, OpType.OPEN, "慢日志", "查询慢日志异常: " + e.getMessage());
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void getQueryResult(HttpExchange exchange, Map<String, Object> response) throws IllegalAccessException, IOException, InstantiationException, ParseException {
        LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);
        // A null body or a missing time list is answered with code -1 and a localized message
        // instead of throwing.
        List<String> time = req != null ? req.getTime() : null;
        if (time != null) {
            // Both strings must match the formatter in full. A list with fewer than two entries or
            // a bad string throws, and handle0 reports it as code -1.
            LocalDateTime beginTime = LocalDateTime.parse(time.get(0), formatter);
            LocalDateTime endTime = LocalDateTime.parse(time.get(1), formatter);
            LogQuery query = LogQueryFactory.getLogQuery();
            QueryResult result = query.query(req.getAppName(), req.getAppId(), req.getOpKey(), req.getOpMethod(),
                    req.getFormId(), req.getFormName(), req.getClassName(), req.getMethodName(), req.getInstanceId(),
                    req.getTraceId(), req.getUserID(), req.getUserName(), req.getTenantId(),
                    req.getAccountId(), req.getLevel(), req.getSize(), Date.from(beginTime.atZone(ZoneId.systemDefault()).toInstant()), Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()), req.getKeyword(), req.isSlowQuery(), req.getSlowQueryType(), req.getIp(), req.getCost());
            // Only code 0 returns data; any other code is passed through together with the query's
            // own msg.
            if (result.getCode() == 0) {
                response.put("data", result.getData());
                response.put("code", 0);
            } else {
                response.put("code", result.getCode());
                response.put("msg", result.getMsg());
            }
        } else {
            response.put("code", -1);
            response.put("msg", Resources.getString("查询时间不能为空","LogQueryHandler_70","bos-eye"));
        }
    }
}
