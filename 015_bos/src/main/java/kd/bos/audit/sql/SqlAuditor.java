/*
 * Counts each executed SQL statement under the audit items "sql" and "sql_" plus its leading
 * keyword, and does nothing when auditing is off or the SQL is null.
 */
package kd.bos.audit.sql;

import java.util.Locale;

import kd.bos.audit.Audit;

/**
 * Counts executed SQL under the audit items "sql" and "sql_&lt;verb&gt;" (sql_select, sql_insert …).
 */
public class SqlAuditor {

	private SqlAuditor() {
	}

	public static void auditAll(String sql) {
		if (!Audit.isEnable() || sql == null) {
			return;
		}
		String names = "sql,sql_" + verb(sql);
		if (Audit.isEnable(names)) {
			Audit.auditDirect(names, 1, 0, 0, new Object[] { sql });
		}
	}

	private static String verb(String sql) {
		String s = sql.trim();
		while (s.startsWith("/*")) {
			int end = s.indexOf("*/");
			if (end < 0) {
				break;
			}
			s = s.substring(end + 2).trim();
		}
		int i = 0;
		while (i < s.length() && Character.isLetter(s.charAt(i))) {
			i++;
		}
		return i == 0 ? "other" : s.substring(0, i).toLowerCase(Locale.ENGLISH);
	}
}
