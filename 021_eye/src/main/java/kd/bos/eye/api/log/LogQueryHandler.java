/*
 * Serves log search requests: the POSTed JSON body is read into a LogQueryRequest and run through
 * one of two query paths, and the result is written back as JSON with a numeric code. A system
 * property picks the path on every call. The newer path goes through LogQueryUtils. The older path
 * shifts both times by eight hours, queries LogQuery and reshapes each LogObject into nested JSON.
 * Two static helpers turn a LogObject into display strings.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.old.LogObject;
import kd.bos.eye.api.log.old.LogQuery;
import kd.bos.eye.api.log.old.LogQueryFactory;
import kd.bos.eye.api.log.old.QueryResult;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 日志查询接口
 *
 */
public class LogQueryHandler extends AbstractHttpHandler {

    /**
     * Shared by all requests; every call records one operation entry, whether it succeeds or
     * fails.
     */
    private static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A response is written on both paths: code 0 with data on success, or code -1 with msg.
        Map<String, Object> response = new HashMap<>(8);
        try {
            LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);
            /**
             * 默认使用新版查询,
             */
            String newQuery = System.getProperty("monitor.log.query.new", "true");
            // Any value other than "true" (case-insensitive) selects the older path, so "false",
            // "no" or a typo all switch it.
            boolean useNewQuery = Boolean.parseBoolean(newQuery);
            JSONArray result;
            if (useNewQuery) {
                //新版查询
                result =  LogQueryUtils.jsonToDataArray(LogQueryUtils.query(req));
            } else {
                //老版查询,兼容处理
                result = getData(req);
            }
            response.put("data", result);
            response.put("code", 0);
            opLogger.opLog(exchange, OpType.OPEN, "日志查询", "日志查询");
        } catch (Exception e) {
            // On failure msg carries the full stack trace, not just the message, and the same text
            // goes into the operation log.
            response.put("code", -1);
            response.put("msg", ExceptionHandler.getExceptionStackTrace(e));
            opLogger.opLog(exchange, OpType.OPEN, "日志查询", "日志查询异常: " + ExceptionHandler.getExceptionStackTrace(e));
        }
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    /**
     * Expects time to hold a begin and an end string in LogQueryUtils' format. A shorter list or
     * an unparsable string throws, and handle0 reports it as code -1.
     */
    private JSONArray getData(LogQueryRequest req) throws ParseException {
        SimpleDateFormat simpleDateFormat = LogQueryUtils.getSimpleDateFormat();
        List<String> time = req.getTime();
        LogQuery query = LogQueryFactory.getLogQuery();
        Calendar instance = Calendar.getInstance();
        instance.setTime(simpleDateFormat.parse(time.get(0)));
        // Both bounds are moved forward eight hours before the query, so a begin of 10:00 is sent
        // as 18:00.
        instance.add(Calendar.HOUR_OF_DAY, 8);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(simpleDateFormat.parse(time.get(1)));
        calendar.add(Calendar.HOUR_OF_DAY, 8);
        QueryResult results = query.query(
                req.getAppName(), req.getAppId(), req.getOpKey(), req.getOpMethod(), req.getFormId(), req.getFormName(),
                req.getClassName(), req.getMethodName(), req.getInstanceId(),
                req.getTraceId(), req.getUserID(), req.getUserName(), req.getTenantId(),
                req.getAccountId(), req.getLevel(), req.getSize(), 0, 0, req.getKeyword(), String.valueOf(req.isSlowQuery()), true, instance.getTime(), calendar.getTime());

        // The QueryResult code and msg are not checked here; only its data list is returned.
        return formatResult(results.getData());
    }

    /**
     * Each entry becomes a flat object with a nested logtags object holding the tenant, user,
     * operation and form fields. orgId is always an empty string.
     */
    private JSONArray formatResult(List<LogObject> list) {
        JSONArray array = new JSONArray();
        for (LogObject logObject : list) {
            JSONObject logtags = new JSONObject();
            logtags.put("traceId", logObject.getTraceId());
            logtags.put("accountId", logObject.getAccountId());
            logtags.put("appId", logObject.getAppId());
            logtags.put("tenantId", logObject.getTenantId());
            logtags.put("orgId", "");
            logtags.put("userName", logObject.getUserName());
            logtags.put("userId", logObject.getUserId());
            logtags.put("opKey", logObject.getOpKey());
            logtags.put("opMethod", logObject.getOpMethod());
            logtags.put("formId", logObject.getFormId());
            logtags.put("formName", logObject.getFormName());
            JSONObject retObj = new JSONObject();
            retObj.put("clusterName", logObject.getClassName());
            retObj.put("instanceId", logObject.getInstanceId());
            retObj.put("appName", logObject.getAppName());
            retObj.put("time", logObject.getTime());
            retObj.put("ip", logObject.getIp());
            retObj.put("className", logObject.getClassName());
            retObj.put("methodName", logObject.getMethodName());
            retObj.put("line", logObject.getLine());
            retObj.put("level", logObject.getLevel());
            retObj.put("message", logObject.getMessage());
            retObj.put("message2", logObject.getMessage2());
            retObj.put("stacktrace", logObject.getStacktrace());
            retObj.put("stacktrace2", logObject.getStacktrace2());
            retObj.put("logtags", logtags);
            array.add(retObj);
        }
        return array;
    }

    public static String getClassMethodLine(LogObject log) {
        return log.getClassName() + "\r\n" + log.getMethodName() + "(" + log.getLine() + "):" + log.getLevel();
    }

    /**
     * Concatenates the two message parts, skipping a null one. For example "a" and "b" gives "ab",
     * null and "b" gives "b", and null is returned only when both are null.
     */
    public static String getMessage(LogObject log) {
        String message = log.getMessage();
        String message2 = log.getMessage2();
        if (message == null) {
            return message2;
        }
        if (message2 != null) {
            return message + message2;
        }
        return message;
    }

}
