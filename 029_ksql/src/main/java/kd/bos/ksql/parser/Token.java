/*
 * Carries one lexical token: its type code, the value used in comparisons, its spelling as
 * written, and the start line and column used in parse error messages. Shared constant tokens for
 * keywords, punctuation and KSQL metadata view names let parsers test the current token with
 * is(Token.X). That test goes through equals, so it ignores case and position. The constants are
 * built with the same string for value and spelling, and their position stays 0.
 */
package kd.bos.ksql.parser;

import java.util.Locale;

/**
 * A token of KSQL text. type: 0 blank, 1 name, 2 variable, 3 keyword, 4 integer, 5 decimal, 6 "quoted name", 7 [bracketed name], 8 string, 9 N string, 10 punctuation, 11 hint, 12 end, 13 long integer, 14 line comment, 16 comment. value is upper case for names and keywords; getOrgValue keeps the spelling.
 */
public class Token {
	public static final int BLANK = 0, IDENTIFIER = 1, VARIANT = 2, KEYWORD = 3, INT = 4, DECIMAL = 5, QUOTED_IDENTIFIER = 6,
			BRACKET_IDENTIFIER = 7, CHAR = 8, NCHAR = 9, PUNCTUATION = 10, HINT = 11, EOF = 12, LONG = 13,
			LINE_COMMENT = 14, COMMENT = 16;

	/**
	 * Indexed by type code for typename, so code 16 reads "comment".
	 */
	private static final String[] TYPE_NAMES = { "blank", "identifier", "variant", "keyword", "int", "decimal",
			"quoted identifier", "bracket identifier", "char", "nchar", "punctuation", "hint", "EOF", "long",
			"line comment", "", "comment" };

	/**
	 * A keyword constant equals any lexed keyword with the same text in any case. An identifier
	 * with that text does not match, because the types must also be equal.
	 */
	public static final Token SelectToken = keyword("SELECT"), InsertToken = keyword("INSERT"),
			UpdateToken = keyword("UPDATE"), DeleteToken = keyword("DELETE"), FromToken = keyword("FROM"),
			IntoToken = keyword("INTO"), SetToken = keyword("SET"), IfToken = keyword("IF"), ElseToken = keyword("ELSE"),
			WhileToken = keyword("WHILE"), BeginToken = keyword("BEGIN"), EndToken = keyword("END"),
			DeclareToken = keyword("DECLARE"), CreateToken = keyword("CREATE"), AlterToken = keyword("ALTER"),
			DropToken = keyword("DROP"), TableToken = keyword("TABLE"), ViewToken = keyword("VIEW"),
			IndexToken = keyword("INDEX"), TriggerToken = keyword("TRIGGER"), FunctionToken = keyword("FUNCTION"),
			ProcedureToken = keyword("PROCEDURE"), UniqueToken = keyword("UNIQUE"), ClusteredToken = keyword("CLUSTERED"),
			OnToken = keyword("ON"), AsToken = keyword("AS"), IsToken = keyword("IS"), NullToken = keyword("NULL"),
			ColumnToken = keyword("COLUMN"), CommentToken = keyword("COMMENT"), TruncateToken = keyword("TRUNCATE"),
			ExecToken = keyword("EXEC"), ExecuteToken = keyword("EXECUTE"), CallToken = keyword("CALL"),
			CloseToken = keyword("CLOSE"), OpenToken = keyword("OPEN"), DeallocateToken = keyword("DEALLOCATE"),
			BreakToken = keyword("BREAK"), ContinueToken = keyword("CONTINUE"), GotoToken = keyword("GOTO"),
			LabelToken = keyword("LABEL"), DoToken = keyword("DO"), CursorLoopToken = keyword("CURSORLOOP"),
			KSqlFetchToken = keyword("KSQL_FETCH"), KSqlBlockToken = keyword("KSQL_BLOCK"), AscToken = keyword("ASC"),
			DescToken = keyword("DESC"), PinYinToken = keyword("PINYIN"), StrokeToken = keyword("STROKE"),
			RadicalToken = keyword("RADICAL"), UsingToken = keyword("USING"), GinToken = keyword("GIN"),
			GIN_TRGM_OPS_Token = keyword("GIN_TRGM_OPS");

	public static final Token OpenBraceToken = punct("("), CloseBraceToken = punct(")"),
			OpenCurlyBraceToken = punct("{"), CloseCurlyBraceToken = punct("}"), CommaToken = punct(","),
			SemicolonToken = punct(";"), ColonToken = punct(":"), PeriodToken = punct("."), EqualToken = punct("="),
			MulToken = punct("*");

	// Names of the KSQL metadata views and their columns, which each formatter maps to its catalog.
	public static final Token USERTABLES = name("KSQL_USERTABLES"), USERCOLUMNS = name("KSQL_USERCOLUMNS"),
			SYSINDEXES = name("KSQL_INDEXES"), SYSCONSTRAINTS = name("KSQL_CONSTRAINTS"),
			TABLECOLUMNDEFAULTVALUE = name("KSQL_TABLECOLUMNDEFAULTVALUE"), TABNAME = name("KSQL_TABNAME"),
			INDNAME = name("KSQL_INDNAME"), KSQL_COL_NAME = name("KSQL_COL_NAME"),
			KSQL_COL_TABNAME = name("KSQL_COL_TABNAME"), KSQL_COL_DEFAULT = name("KSQL_COL_DEFAULT"),
			KSQL_COL_NULLABLE = name("KSQL_COL_NULLABLE"), KSQL_COL_TYPE = name("KSQL_COL_TYPE"),
			KSQL_COL_LENGTH = name("KSQL_COL_LENGTH"), KSQL_CONS_NAME = name("KSQL_CONS_NAME"),
			KSQL_CONS_TABNAME = name("KSQL_CONS_TABNAME"), KSQL_CONS_TYPE = name("KSQL_CONS_TYPE"),
			KSQL_CREATETIME = name("KSQL_CREATETIME"), KSQL_CT_P = name("KSQL_CT_P"), KSQL_CT_F = name("KSQL_CT_F"),
			KSQL_CT_U = name("KSQL_CT_U"), KSQL_CT_C = name("KSQL_CT_C");

	public int type;
	public String value;
	/**
	 * beginLine and beginColumn give where the token starts; dateTime puts them into its error
	 * message.
	 */
	public int beginLine;
	public int beginColumn;
	private String orgValue;

	public Token(int type, String value, String orgValue) {
		this.type = type;
		this.value = value;
		this.orgValue = orgValue;
	}

	private static Token keyword(String value) {
		return new Token(KEYWORD, value, value);
	}

	private static Token punct(String value) {
		return new Token(PUNCTUATION, value, value);
	}

	private static Token name(String value) {
		return new Token(IDENTIFIER, value, value);
	}

	public String getOrgValue() {
		return orgValue;
	}

	/**
	 * For example, type 4 gives "int", and a code past the table, such as 99, gives "99".
	 */
	public String typename() {
		return type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type);
	}

	/** Same type and value; keywords and names compare without case. */
	@Override
	public boolean equals(Object obj) {
		// Position and spelling are ignored. A token whose value is null equals nothing, not even
		// itself.
		if (!(obj instanceof Token)) {
			return false;
		}
		Token other = (Token) obj;
		return type == other.type && value != null && value.equalsIgnoreCase(other.value);
	}

	@Override
	public int hashCode() {
		// Hashes the value upper-cased under a fixed English locale, so tokens that differ only in
		// case, and so compare equal, hash alike.
		return type * 31 + (value == null ? 0 : value.toUpperCase(Locale.ENGLISH).hashCode());
	}

	@Override
	public String toString() {
		// Prints the spelling as written, not the value used in comparisons.
		return orgValue;
	}
}
