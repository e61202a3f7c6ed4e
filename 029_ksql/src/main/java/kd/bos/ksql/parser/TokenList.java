/*
 * Turns a lexer's output into a list of tokens that a parser walks by index: it can look ahead
 * without consuming, consume with or without a check, and build errors that carry a position.
 * Blanks are always skipped. The list always ends with the end token, and every read past the end
 * returns that token.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.exception.ParserException;

/**
 * The tokens of one text with a read position. Comments are kept only where a statement begins; elsewhere they are dropped.
 */
public class TokenList {
	private final List<Token> tokens = new ArrayList<>();
	private int index;
	private SqlParserBase sqlParser = new SqlParserBase();

	public TokenList(Lexer lexer) throws ParserException {
		Token prev = null;
		for (Token token = lexer.next();; token = lexer.next()) {
			if (token.type == Token.BLANK) {
				continue;
			}
			if (token.type == Token.COMMENT || token.type == Token.LINE_COMMENT) {
				boolean stmtStart = prev == null || prev.equals(Token.SemicolonToken) || prev.type == Token.COMMENT;
				if (!stmtStart) {
					continue;
				}
				token.type = Token.COMMENT;
			}
			tokens.add(token);
			prev = token;
			if (token.type == Token.EOF) {
				break;
			}
		}
	}

	public SqlParserBase getSqlParser() {
		return sqlParser;
	}

	/** The token n places ahead of the current one; the end token past the last. */
	public Token lookup(int n) {
		int i = index + n;
		return i < tokens.size() ? tokens.get(i) : tokens.get(tokens.size() - 1);
	}

	public Token next() {
		Token token = lookup(0);
		if (index < tokens.size() - 1) {
			index++;
		}
		return token;
	}

	/** Consumes the current token, whatever it is. */
	public void match() {
		next();
	}

	/** Consumes the current token, which must equal tok. */
	public void match(Token tok) throws ParserException {
		Token token = lookup(0);
		if (!token.equals(tok)) {
			throw unexpected(token, "'" + tok.value + "'");
		}
		next();
	}

	/** Consumes the current token, which must be of the type; a name may also be quoted, bracketed or a keyword. */
	public void match(int type) throws ParserException {
		Token token = lookup(0);
		boolean ok = token.type == type || (type == Token.IDENTIFIER && (token.type == Token.QUOTED_IDENTIFIER
				|| token.type == Token.BRACKET_IDENTIFIER || token.type == Token.KEYWORD));
		if (!ok) {
			throw unexpected(token, Token.IDENTIFIER == type ? "a name" : "a token of type " + type);
		}
		next();
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw
	 * TokenList.unexpected(...) at the point of failure.
	 */
	public static ParserException unexpected(Token token, String expected) {
		String found = token.type == Token.EOF ? "end of text" : "'" + token.getOrgValue() + "'";
		return new ParserException("expected " + expected + " but found " + found + ", at line " + token.beginLine
				+ " column " + token.beginColumn, token.beginLine, token.beginColumn);
	}
}
