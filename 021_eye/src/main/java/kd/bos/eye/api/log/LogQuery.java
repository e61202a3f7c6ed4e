/*
 * Contract for searching logs between two dates; LogQueryFactory hands out the single
 * implementation. The longer query overload adds a slow-query type and a cost threshold to the
 * same filters. countLogQuery returns only the number of matches for a map of field filters.
 */
package kd.bos.eye.api.log;

import java.util.Date;
import java.util.Map;

/**
 * Log search by fields, keyword and time range.
 */
public interface LogQuery {

    int countLogQuery(Date begin, Date end, Map<String, String> queryFields);

    QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
            String className, String methodName, String instanceId, String traceId, String userId, String userName,
            String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
            boolean slowLogger, String ip);

    QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
            String className, String methodName, String instanceId, String traceId, String userId, String userName,
            String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
            boolean slowLogger, String slowQueryType, String ip, int cost);
}
