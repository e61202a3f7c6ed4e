/*
 * A one-method interface for the old query form, which lets LogQueryFactory return its
 * implementation as a lambda. Each filter arrives as its own argument, with size and from paging
 * the entries and begin and end bounding their time.
 */
package kd.bos.eye.api.log.old;

import java.util.Date;

/**
 * The old log query form (monitor.log.query.new=false): paging and cost as numbers, the slow-log
 * switch as text.
 */
public interface LogQuery {

    QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
            String className, String methodName, String instanceId, String traceId, String userId, String userName,
            String tenantId, String accountId, String level, int size, int from, int cost, String keyword,
            String slowLogger, boolean newestFirst, Date begin, Date end);
}
