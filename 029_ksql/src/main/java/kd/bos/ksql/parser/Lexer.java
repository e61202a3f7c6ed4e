/*
 * Reads the text left to right with a single cursor, tracking line and column, and returns one
 * token per call to next(). scan chooses the kind of token from the first one or two characters,
 * and string and number read the longer forms. Names get an upper-cased value alongside their
 * original spelling, and the KeyWord set decides whether a name is a keyword. Errors carry the
 * position where scanning stopped.
 */
package kd.bos.ksql.parser;

import java.util.Locale;
import kd.bos.ksql.exception.ParserException;

/**
 * Splits KSQL text into tokens. With keepBlank, blanks come out as type 0 and comments as 14; otherwise blanks are dropped and comments come out as 16.
 */
public class Lexer {
	/**
	 * Null input is stored as an empty string, so it yields only EOF.
	 */
	private final String text;
	private final boolean keepBlank;
	/**
	 * The cursor into text; only advance moves it, and it keeps line and column in step.
	 */
	private int pos;
	private int line = 1;
	private int column = 1;

	public Lexer(String sql) {
		this(sql, false);
	}

	public Lexer(String sql, boolean keepBlank) {
		this.text = sql == null ? "" : sql;
		this.keepBlank = keepBlank;
	}

	public Token next() throws ParserException {
		// Loops again only for blanks that are dropped when keepBlank is off; every other path
		// returns a token.
		while (true) {
			int start = pos;
			int startLine = line;
			int startColumn = column;
			Token token = scan(start);
			if (token == null) {
				continue;
			}
			// The position is that of the token's first character, captured before scan moved the
			// cursor.
			token.beginLine = startLine;
			token.beginColumn = startColumn;
			return token;
		}
	}

	private char peek(int offset) {
		int i = pos + offset;
		// Past the end this yields '\0', which no branch takes as a name, digit, quote or
		// operator, so lookahead never reads beyond the text.
		return i < text.length() ? text.charAt(i) : '\0';
	}

	private void advance(int count) {
		for (int i = 0; i < count && pos < text.length(); i++) {
			// A newline moves to column 1 of the next line; every other character, tabs included,
			// counts as one column.
			if (text.charAt(pos++) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
	}

	private Token scan(int start) throws ParserException {
		if (pos >= text.length()) {
			// At the end, every call returns a fresh EOF token, so callers may ask again.
			return new Token(Token.EOF, "", "");
		}
		char c = peek(0);
		if (Character.isWhitespace(c)) {
			while (pos < text.length() && Character.isWhitespace(peek(0))) {
				advance(1);
			}
			return keepBlank ? new Token(Token.BLANK, text.substring(start, pos), text.substring(start, pos)) : null;
		}
		// A -- comment runs up to the newline, which is left for the blank scan.
		if (c == '-' && peek(1) == '-') {
			while (pos < text.length() && peek(0) != '\n') {
				advance(1);
			}
			String s = text.substring(start, pos);
			return new Token(keepBlank ? Token.LINE_COMMENT : Token.COMMENT, s, s);
		}
		if (c == '/' && peek(1) == '*') {
			int end = text.indexOf("*/", pos + 2);
			if (end < 0) {
				throw error("comment is not closed");
			}
			advance(end + 2 - pos);
			String s = text.substring(start, pos);
			if (s.startsWith("/*+")) {
				String body = s.substring(3, s.length() - 2).trim();
				return new Token(Token.HINT, body, s);
			}
			return new Token(keepBlank ? Token.LINE_COMMENT : Token.COMMENT, s, s);
		}
		if (c == '\'') {
			return string(Token.CHAR, 1);
		}
		// Checked before names, so N'abc' is a national string and not the name N.
		if ((c == 'N' || c == 'n') && peek(1) == '\'') {
			return string(Token.NCHAR, 2);
		}
		if (c == '"' || c == '[') {
			char close = c == '"' ? '"' : ']';
			// The closing character cannot be escaped, so the name ends at the first one; the
			// value keeps the delimiters.
			int end = text.indexOf(close, pos + 1);
			if (end < 0) {
				throw error("name is not closed");
			}
			advance(end + 1 - pos);
			String s = text.substring(start, pos);
			return new Token(c == '"' ? Token.QUOTED_IDENTIFIER : Token.BRACKET_IDENTIFIER, s, s);
		}
		// A leading dot followed by a digit also starts a number, as in .5.
		if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
			return number(start);
		}
		if (c == '?' ) {
			advance(1);
			return new Token(Token.VARIANT, "?", "?");
		}
		// @name or :name is a variable; :1 is not, so that colon becomes punctuation and 1 a
		// number.
		if ((c == '@' || c == ':') && isNameChar(peek(1)) && !(c == ':' && Character.isDigit(peek(1)))) {
			advance(1);
			while (isNameChar(peek(0))) {
				advance(1);
			}
			String s = text.substring(start, pos);
			return new Token(Token.VARIANT, s, s);
		}
		if (Character.isLetter(c) || c == '_' || c == '#') {
			// After the first character, letters, digits, _, $ and # may follow.
			while (isNameChar(peek(0)) || peek(0) == '#') {
				advance(1);
			}
			String s = text.substring(start, pos);
			String upper = s.toUpperCase(Locale.ENGLISH);
			// The keyword check uses the upper-cased form, and the token keeps both that form and
			// the original spelling.
			return new Token(KeyWord.instance.isKeyWord(upper) ? Token.KEYWORD : Token.IDENTIFIER, upper, s);
		}
		// Two-character operators are tried before single ones, so <= is not split into < and =.
		String two = text.substring(pos, Math.min(pos + 2, text.length()));
		if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("!<")
				|| two.equals("!>") || two.equals("||") || two.equals(">>")) {
			advance(2);
			return new Token(Token.PUNCTUATION, two, two);
		}
		if ("+-*/%=<>(),.;:{}&|^~".indexOf(c) >= 0) {
			advance(1);
			return new Token(Token.PUNCTUATION, String.valueOf(c), String.valueOf(c));
		}
		throw error("unexpected character '" + c + "'");
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	/** A quoted string; value is the text between the quotes, with '' kept doubled. */
	private Token string(int type, int prefix) throws ParserException {
		int start = pos;
		advance(prefix);
		while (true) {
			if (pos >= text.length()) {
				throw error("string is not closed");
			}
			if (peek(0) == '\'') {
				if (peek(1) == '\'') {
					advance(2);
					continue;
				}
				advance(1);
				break;
			}
			advance(1);
		}
		String s = text.substring(start, pos);
		// Drops the prefix and the closing quote: 'it''s' gives it''s, and N'x' gives x.
		return new Token(type, s.substring(prefix, s.length() - 1), s);
	}

	private Token number(int start) {
		boolean decimal = false;
		// Only one dot is taken, so 1.2.3 gives 1.2 followed by a new number, .3.
		while (Character.isDigit(peek(0)) || (peek(0) == '.' && !decimal)) {
			if (peek(0) == '.') {
				decimal = true;
			}
			advance(1);
		}
		// An exponent needs a digit, optionally after a sign, and advance(2) takes the e together
		// with that digit or sign. 1e5 and 2E-3 become DECIMAL, while 1e alone leaves the e to
		// start a name.
		if ((peek(0) == 'E' || peek(0) == 'e')
				&& (Character.isDigit(peek(1)) || ((peek(1) == '-' || peek(1) == '+') && Character.isDigit(peek(2))))) {
			decimal = true;
			advance(2);
			while (Character.isDigit(peek(0))) {
				advance(1);
			}
		}
		String s = text.substring(start, pos);
		if (decimal) {
			return new Token(Token.DECIMAL, s, s);
		}
		// Whole numbers that fit an int are INT; wider ones of up to 18 digits, such as
		// 3000000000, are LONG; longer ones are DECIMAL.
		try {
			Integer.parseInt(s);
			return new Token(Token.INT, s, s);
		} catch (NumberFormatException e) {
			return new Token(s.length() > 18 ? Token.DECIMAL : Token.LONG, s, s);
		}
	}

	private ParserException error(String message) {
		// Uses the cursor's current position, not the start of the token.
		return new ParserException(message + ", at line " + line + " column " + column, line, column);
	}
}
