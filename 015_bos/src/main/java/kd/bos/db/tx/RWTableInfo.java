/*
 * Classifies a SQL text as writing or reading, and collects the table names it mentions, using
 * regular expressions rather than a parser. parseRWTableInfo strips comments and literals, looks
 * for a write verb, then scans keyword-and-name pairs in text order to fill the table set and
 * choose the main table.
 */
package kd.bos.db.tx;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whether a SQL writes, and the tables it names: the main table is the one written, or the first
 * one read.
 */
public class RWTableInfo {

	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
	/** A write verb anywhere, so that "IF EXISTS (...) DROP TABLE" and "SELECT ... FOR UPDATE" write too. */
	private static final Pattern WRITE = Pattern
			.compile("\\b(insert|update|delete|merge|create|drop|alter|truncate)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern TABLE = Pattern.compile(
			"\\b(from|join|into|update|table|using)\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?([A-Za-z_#][\\w$#.]*)",
			Pattern.CASE_INSENSITIVE);

	private final boolean writedSQL;
	private final String mainTable;
	private final Set<String> allTables;

	private RWTableInfo(boolean writedSQL, String mainTable, Set<String> allTables) {
		this.writedSQL = writedSQL;
		this.mainTable = mainTable;
		this.allTables = allTables;
	}

	public static RWTableInfo parseRWTableInfo(String sql) {
		// A null SQL reads as empty text, which gives a read, no tables and a null main table.
		// Each comment becomes a space so the words on either side stay apart.
		String s = COMMENT.matcher(sql == null ? "" : sql).replaceAll(" ");
		// Each literal becomes '', so a string such as 'from x' adds no table and no write verb.
		s = LITERAL.matcher(s).replaceAll("''");
		boolean writed = WRITE.matcher(s).find();
		Set<String> tables = new LinkedHashSet<>();
		Matcher m = TABLE.matcher(s);
		String written = null;
		while (m.find()) {
			String t = m.group(2).toLowerCase(Locale.ENGLISH);
			String kw = m.group(1).toLowerCase(Locale.ENGLISH);
			// The set keeps first-seen order and drops repeats.
			if (!"select".equals(t) && !"if".equals(t)) {
				tables.add(t);
				if (written == null && ("into".equals(kw) || "table".equals(kw))) {
					written = t;
				}
			}
		}
		// For "insert into a select * from b" the tables are [a, b] and main is a; "select * from
		// b join c" has no into or table keyword, so main is b.
		String main = written != null ? written : (tables.isEmpty() ? null : tables.iterator().next());
		return new RWTableInfo(writed, main, tables);
	}

	public boolean isWritedSQL() {
		return writedSQL;
	}

	public String getMainTable() {
		return mainTable;
	}

	public Set<String> getAllTables() {
		return allTables;
	}
}
