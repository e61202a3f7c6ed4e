/*
 * Holds the fixed set of reserved KSQL words in upper case and answers case-insensitive
 * membership; the lexer consults the shared instance for every word it reads.
 */
package kd.bos.ksql.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The reserved words of KSQL: a name spelled like one of these is lexed as a keyword.
 */
public class KeyWord {
	/**
	 * Shared by all callers; the set is private and never changed after construction.
	 */
	public static final KeyWord instance = new KeyWord();

	/**
	 * Adding a word here changes how it is parsed everywhere. For example, SelectParser takes an
	 * alias only from an IDENTIFIER token, so a table followed by a keyword such as WHERE gets no
	 * alias.
	 */
	private final Set<String> words = new HashSet<>(Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE", "FROM",
			"WHERE", "INTO", "VALUES", "SET", "AND", "OR", "NOT", "NULL", "IS", "IN", "XIN", "LIKE", "ILIKE", "ESCAPE",
			"BETWEEN", "EXISTS", "ALL", "ANY", "SOME", "DISTINCT", "TOP", "PERCENT", "AS", "ON", "JOIN", "INNER", "LEFT",
			"RIGHT", "FULL", "OUTER", "CROSS", "UNION", "ORDER", "GROUP", "BY", "HAVING", "ASC", "DESC", "CASE", "WHEN",
			"THEN", "ELSE", "END", "IF", "WHILE", "BEGIN", "DECLARE", "CREATE", "ALTER", "DROP", "TABLE", "VIEW", "INDEX",
			"TRIGGER", "FUNCTION", "PROCEDURE", "UNIQUE", "CLUSTERED", "PRIMARY", "KEY", "FOREIGN", "REFERENCES",
			"CONSTRAINT", "CHECK", "DEFAULT", "COLUMN", "ADD", "COMMENT", "TRUNCATE", "EXEC", "EXECUTE", "CALL", "CLOSE",
			"OPEN", "DEALLOCATE", "BREAK", "CONTINUE", "GOTO", "LABEL", "DO", "CURSORLOOP", "KSQL_FETCH", "KSQL_BLOCK",
			"CURSOR", "FOR", "WITH", "ROLLUP", "START", "CONNECT", "PRIOR", "OVER", "PARTITION", "LIMIT", "OFFSET",
			"OPTION", "PINYIN", "STROKE", "RADICAL", "USING", "IDENTITY"));

	public boolean isKeyWord(String word) {
		// Null gives false; upper-casing with the English locale means i always becomes I.
		return word != null && words.contains(word.toUpperCase(Locale.ENGLISH));
	}
}
