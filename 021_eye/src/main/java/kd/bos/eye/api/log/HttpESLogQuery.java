/*
 * Implements LogQuery against an Elasticsearch log store. Each query turns its non-empty filter
 * arguments into a field map and hands that, the keywords and the time window to ESQueryBuilder.
 * The resulting JSON is sent through LogQueryUtils with a LogQueryRequest carrying the formatted
 * times and paging. Hits are mapped into LogObject rows using the shared column list, and any
 * failure while building or sending is rethrown as a RuntimeException.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class HttpESLogQuery implements LogQuery {

	private static String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";

	/**
	 * Static column list filled once from default_columns; it tells jsonToListObject which fields
	 * to copy into each LogObject.
	 */
	private static List<String> columns = new ArrayList<String>(30);

	private static String default_columns = "appName,instanceId,appId,logtags.appId,level,line,ip,className,methodName,logtags.opKey,logtags.opMethod,logtags.formId,logtags.formName,message,message2,stacktrace,stacktrace2,time,logtags.traceId,logtags.tenantId,logtags.accountId,logtags.userId,logtags.userName,cost";
	static {
		columns.addAll(Arrays.asList(default_columns.split(",")));
	}

	/**
	 * Counts matching logs without fetching any. Size and from are 0 and no keyword clauses are
	 * built, so only the filters and the time range constrain the query.
	 */
	@Override
	public int countLogQuery(Date begin, Date end, Map<String, String> queryFields) {
		try {
			LogQueryRequest logQueryRequest = new LogQueryRequest();

			List<String> time = new ArrayList<String>(2);
			SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
			String startTimeStr = sdf.format(begin);
			String endTimeStr = sdf.format(end);
			time.add(startTimeStr);
			time.add(endTimeStr);
			
			logQueryRequest.setTime(time);
			logQueryRequest.setSize(0);
			logQueryRequest.setFrom(0);
			String queryJson = ESQueryBuilder.build(null, null,
					queryFields, begin, end, 0, 0);
			
			int count = LogQueryUtils.count(logQueryRequest, queryJson);
			return count;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
			boolean slowLogger, String ip) {
		// Delegates to the full overload with an empty slowQueryType and a cost of 0, and
		// getQueryFieldsMap treats both as no filter.
		return query(appName, appId, opKey, opMethod, formId, formName, className, methodName, instanceId, traceId, userId,
				userName, tenantId, accountId, level, size, begin, end, keyword, slowLogger, "", ip, 0);
	}

	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
			boolean slowLogger, String slowQueryType, String ip, int cost) {
		try {

			Map<String, String> queryFields = getQueryFieldsMap(appName, appId, opKey, opMethod, formId, formName,
					className, methodName, instanceId, traceId, userId, userName, tenantId, accountId, level, slowLogger,
					slowQueryType, ip, cost);

			// Keywords are searched in message and stacktrace only; all other fields are matched
			// through queryFields.
			String[] keywordFields = { "message", "stacktrace" };

			// Splits the keyword text on spaces, so "timeout error" becomes two terms, and each
			// term gets its own wildcard clause per field.
			String[] keywords = StringUtils.split(keyword, true, new char[] { ' ' });
			String queryJson = ESQueryBuilder.build(keywords, keywordFields, queryFields, begin, end,
					size, 0);
			
			LogQueryRequest logQueryRequest = new LogQueryRequest();
			
			List<String> time = new ArrayList<String>(2);
			SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
			String startTimeStr = sdf.format(begin);
			String endTimeStr = sdf.format(end);
			time.add(startTimeStr);
			time.add(endTimeStr);
			
			logQueryRequest.setTime(time);
			logQueryRequest.setSize(size);
			logQueryRequest.setFrom(0);
			
			return buildQueryResult(queryJson, LogQueryUtils.query(logQueryRequest, queryJson));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Maps each non-empty argument to its Elasticsearch field name. ESQueryBuilder later adds the
	 * .keyword suffix and gives className, slowQueryType and cost their own clause shapes.
	 */
	@NotNull
	private Map<String, String> getQueryFieldsMap(String appName, String appId, String opKey, String opMethod,
			String formId, String formName, String className, String methodName, String instanceId, String traceId,
			String userId, String userName, String tenantId, String accountId, String level, boolean slowLogger,
			String slowQueryType, String ip, int cost) {
		// When slow-log mode is requested without an explicit class, the filter defaults to the
		// slow logger's class name, which ESQueryBuilder matches as a substring.
		if (StringUtils.isEmpty(className) && slowLogger) {
			className = SLOW_LOGGER_CLASSNAME;
		}

		Map<String, String> queryFields = new HashMap<String, String>(8);
		if (!StringUtils.isEmpty(appName)) {
			queryFields.put("appName", appName);
		}
		if (!StringUtils.isEmpty(appId)) {
			queryFields.put("logtags.appId", appId);
		}
		if (!StringUtils.isEmpty(opKey)) {
			queryFields.put("logtags.opKey", opKey);
		}
		if (!StringUtils.isEmpty(opMethod)) {
			queryFields.put("logtags.opMethod", opMethod);
		}
		if (!StringUtils.isEmpty(formId)) {
			queryFields.put("logtags.formId", formId);
		}
		if (!StringUtils.isEmpty(formName)) {
			queryFields.put("logtags.formName", formName);
		}
		if (!StringUtils.isEmpty(className)) {
			queryFields.put("className", className);
		}
		if (!StringUtils.isEmpty(methodName)) {
			queryFields.put("methodName", methodName);
		}
		if (!StringUtils.isEmpty(instanceId)) {
			queryFields.put("instanceId", instanceId);
		}
		if (!StringUtils.isEmpty(traceId)) {
			queryFields.put("logtags.traceId", traceId);
		}
		if (!StringUtils.isEmpty(userId)) {
			queryFields.put("logtags.userId", userId);
		}
		if (!StringUtils.isEmpty(userName)) {
			queryFields.put("logtags.userName", userName);
		}
		if (!StringUtils.isEmpty(tenantId)) {
			queryFields.put("logtags.tenantId", tenantId);
		}
		if (!StringUtils.isEmpty(accountId)) {
			queryFields.put("logtags.accountId", accountId);
		}
		if (!StringUtils.isEmpty(level)) {
			queryFields.put("level", level);
		}
		if (!StringUtils.isEmpty(ip)) {
			queryFields.put("ip", ip);
		}
		if (!StringUtils.isEmpty(slowQueryType)) {
			queryFields.put("slowQueryType", slowQueryType);
		}
		// Only a positive cost becomes a filter, so 0 means no lower bound.
		if (cost > 0) {
			queryFields.put("cost", String.valueOf(cost));
		}
		return queryFields;
	}

	/**
	 * A parse failure comes back as a QueryResult with code -1 and the exception message instead
	 * of being thrown. On success, the request JSON is attached as postData.
	 */
	private QueryResult buildQueryResult(String requestJson, String responseJson) {
		List<LogObject> logList = new ArrayList<LogObject>();
		try {
			logList = LogQueryUtils.jsonToListObject(responseJson, columns);
		} catch (Exception e) {
			return new QueryResult(-1, e.getMessage());
		}
		QueryResult qr = new QueryResult(logList);
		qr.postData = requestJson;
		return qr;
	}
}
