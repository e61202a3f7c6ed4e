/*
 * Turns the old query's arguments into a field map, and ESQueryBuilder builds the Elasticsearch
 * query text from that map and the keywords. The text is sent through LogQueryUtils, and each hit
 * becomes an old LogObject holding the COLUMNS fields. The lambda captures nothing, so every
 * getLogQuery call returns an equivalent one.
 */
package kd.bos.eye.api.log.old;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.ESQueryBuilder;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.util.StringUtils;

/**
 * The old query: the template query of ESQueryBuilder on the log data source.
 */
public class LogQueryFactory {

    /**
     * The field names handed to jsonToListObject for building each LogObject.
     */
    private static final List<String> COLUMNS = Arrays.asList(("appName,instanceId,logtags.appId,level,line,ip,className,"
            + "methodName,logtags.opKey,logtags.opMethod,logtags.formId,logtags.formName,message,message2,stacktrace,"
            + "stacktrace2,time,logtags.traceId,logtags.tenantId,logtags.accountId,logtags.userId,logtags.userName").split(","));

    public static LogQuery getLogQuery() {
        return (appName, appId, opKey, opMethod, formId, formName, className, methodName, instanceId, traceId, userId,
                userName, tenantId, accountId, level, size, from, cost, keyword, slowLogger, newestFirst, begin, end) -> {
            Map<String, String> fields = new HashMap<>(16);
            // names and values are parallel arrays: the value at each index filters the field at
            // the same index. Adding a filter means adding to both at the same position.
            String[] names = {"appName", "logtags.appId", "logtags.opKey", "logtags.opMethod", "logtags.formId",
                    "logtags.formName", "className", "methodName", "instanceId", "logtags.traceId", "logtags.userId",
                    "logtags.userName", "logtags.tenantId", "logtags.accountId", "level"};
            // When slowLogger parses as true (any case of "true") and no class is given, the class
            // filter becomes the slow logger's class; a given className always wins.
            String[] values = {appName, appId, opKey, opMethod, formId, formName,
                    Boolean.parseBoolean(slowLogger) && StringUtils.isEmpty(className) ? "kd.bos.slowlog.SlowLogger" : className,
                    methodName, instanceId, traceId, userId, userName, tenantId, accountId, level};
            for (int i = 0; i < names.length; i++) {
                fields.put(names[i], values[i]);
            }
            // cost is filtered on only when positive, so 0 or a negative value leaves it out.
            if (cost > 0) {
                fields.put("cost", String.valueOf(cost));
            }
            // The keyword text is split at spaces, and the parts are searched in message and
            // stacktrace.
            String[] keywords = StringUtils.split(keyword, true, ' ');
            String json = ESQueryBuilder.build(keywords, new String[]{"message", "stacktrace"}, fields, begin, end, size, from);
            LogQueryRequest request = new LogQueryRequest();
            request.setSize(size);
            try {
                return new QueryResult(LogQueryUtils.jsonToListObject(LogQueryUtils.query(request, json), COLUMNS, LogObject::new));
            } catch (IOException e) {
                // LogQuery.query declares no checked exception, so an I/O failure leaves the
                // lambda as an UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        };
    }
}
