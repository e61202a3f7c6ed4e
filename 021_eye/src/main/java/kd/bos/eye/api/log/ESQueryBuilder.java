/*
 * Produces an Elasticsearch query body by substituting placeholders in a JSON template loaded once
 * from the classpath. build fills {{messages}} with keyword wildcard clauses and the two time
 * placeholders with dates formatted by LogQueryUtils. It fills {{filters}} with filter clauses and
 * {{size}} and {{from}} with the paging numbers.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.eye.util.TemplateUtil;
import kd.bos.util.StringUtils;

public class ESQueryBuilder {
	private static final String TEMPLATE = loadTemplate();
	
	static String loadTemplate() {
		return TemplateUtil.loadTemplate("/bos-eye/trd/log/esqueryjson.template");
	}

	public static String build(String[] keywords, String[] keywordFields, Map<String, String> filters, Date startTime,
			Date endTime, int size, int from) {
		SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();

		String keywordJson = createKeywordJson(keywords, keywordFields);
		String result = TEMPLATE.replace("{{messages}}", keywordJson);

		String startTimeStr = sdf.format(startTime);
		String endTimeStr = sdf.format(endTime);
		result = result.replace("{{startTime}}", startTimeStr);
		result = result.replace("{{endTime}}", endTimeStr);

		StringBuilder sb = new StringBuilder();
		createFilterJson(filters, sb);
		result = result.replace("{{filters}}", sb.toString());

		result = result.replace("{{size}}", String.valueOf(size));

		result = result.replace("{{from}}", String.valueOf(from));
		return result;
	}

	/**
	 * Each clause starts with a comma, so the fragment appends after whatever clause precedes
	 * {{filters}} in the template; entries with empty values are skipped.
	 */
	private static void createFilterJson(Map<String, String> filters, StringBuilder sb) {
		if (filters == null || filters.isEmpty()) {
			return;
		}

		for (Map.Entry<String, String> entry : filters.entrySet()) {
			if (!StringUtils.isEmpty(entry.getValue())) {
				// className and slowQueryType keys match case-insensitively and become substring
				// wildcards, with slowQueryType searching message.keyword; cost matches only that
				// exact key.
				if ("className".equalsIgnoreCase(entry.getKey())) {
					sb.append(String.format(",{\"wildcard\": {\"%s\": %s}}", entry.getKey() + ".keyword",
							String.format("{\"value\":\"*%s*\"}", escapeJson(entry.getValue()))));
				} else if ("slowQueryType".equalsIgnoreCase(entry.getKey())) {
					sb.append(String.format(",{\"wildcard\": {\"%s\": %s}}", "message.keyword",
							String.format("{\"value\":\"*%s*\"}", escapeJson(entry.getValue()))));
				} else if ("cost".equals(entry.getKey())) {
					// The cost value goes in unquoted so Elasticsearch reads it as a number, e.g.
					// cost=500 yields {"range": {"cost": {"gte": 500 }}}.
					sb.append(String.format(",{\"range\": {\"%s\": {\"gte\": %s }}}", "cost", entry.getValue()));
				} else {
					sb.append(String.format(",{\"term\":{\"%s\":\"%s\"}}", entry.getKey() + ".keyword", escapeJson(entry.getValue())));
				}
			}
		}
	}

	/**
	 * Emits one wildcard clause for each keyword and field pair. For example, keywords [a, b] over
	 * fields [message, stacktrace] give four comma-joined clauses. If either array is null or
	 * empty, the result is an empty string.
	 */
	private static String createKeywordJson(String[] keywords, String[] keywordFields) {
		if ((keywords == null) || (keywords.length == 0)) {
			return "";
		}
		if ((keywordFields == null) || (keywordFields.length == 0)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (String keyword : keywords) {
			for (String field : keywordFields) {
				if (!first) {
					sb.append(',');
				} else {
					first = false;
				}
				sb.append(String.format("{\"wildcard\": {\"%s\": \"*%s*\"}}", new Object[] { field + ".keyword", escapeJson(keyword) }));
			}
		}

		return sb.toString();
	}

	// Escapes a value placed inside a JSON string literal
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; otherwise the backslash added for
		// each quote would itself be doubled.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
