/*
 * Builds a SqlBlockStmt from the token stream. A KSQL_BLOCK form goes straight to a statement
 * list; otherwise any number of DECLARE groups fill declItemList before BEGIN ... END. Statement
 * bodies go to a SqlStmtParser built on the same TokenList, so the tokens it consumes also advance
 * this parser. declItem uses the inherited select and expr to read cursor queries and default
 * values.
 */
package kd.bos.ksql.parser;

import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses a block: [DECLARE @v type[(n[, s])] [= value], name CURSOR FOR query ...] BEGIN statements END, or KSQL_BLOCK statements END.
 */
public class SqlBlockParser extends SelectParser {
	public SqlBlockParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlBlockStmt block() throws ParserException {
		SqlBlockStmt block = new SqlBlockStmt();
		// KSQL_BLOCK takes no declarations, and its statement list runs up to the END that closes
		// it.
		if (is(Token.KSqlBlockToken)) {
			_tokenList.match();
			new SqlStmtParser(_tokenList).stmtList(block.stmtList, Token.EndToken);
			_tokenList.match(Token.EndToken);
			return block;
		}
		while (is(Token.DeclareToken)) {
			_tokenList.match();
			// Each DECLARE may list several comma-separated items, and the loop also skips a
			// leading comma, so DECLARE @a INT, @b INT yields two items.
			do {
				if (isPunct(0, ",")) {
					_tokenList.match();
				}
				block.declItemList.add(declItem());
			} while (isPunct(0, ","));
			// An optional semicolon can end a DECLARE group before the next DECLARE or BEGIN.
			if (isPunct(0, ";")) {
				_tokenList.match();
			}
		}
		_tokenList.match(Token.BeginToken);
		new SqlStmtParser(_tokenList).stmtList(block.stmtList, Token.EndToken);
		_tokenList.match(Token.EndToken);
		return block;
	}

	private SqlBlockStmt.DeclItem declItem() throws ParserException {
		Token name = tok(0);
		_tokenList.match();
		// A name followed by CURSOR FOR becomes a cursor item holding the parsed query; any other
		// name becomes a variable item.
		if (isWord(0, "CURSOR")) {
			_tokenList.match();
			matchWord("FOR");
			SqlBlockStmt.DeclCurItem cur = new SqlBlockStmt.DeclCurItem();
			cur.name = name.value;
			cur.select = select();
			return cur;
		}
		if (isWord(0, "AS")) {
			_tokenList.match();
		}
		SqlBlockStmt.DeclVarItem var = new SqlBlockStmt.DeclVarItem();
		var.name = name.value;
		var.dataType = tok(0).value;
		_tokenList.match(Token.IDENTIFIER);
		if (isPunct(0, "(")) {
			_tokenList.match();
			// Length and precision both take the first number, so DECIMAL(18, 2) gives length 18,
			// precision 18 and scale 2.
			var.length = Integer.parseInt(tok(0).value);
			var.precision = var.length;
			_tokenList.match(Token.INT);
			if (isPunct(0, ",")) {
				_tokenList.match();
				var.scale = Integer.parseInt(tok(0).value);
				_tokenList.match(Token.INT);
			}
			matchPunct(")");
		}
		// A default value after = is a full expression, read up to the next comma, semicolon or
		// BEGIN that stops it.
		if (isPunct(0, "=")) {
			_tokenList.match();
			var.defaultValueExpr = expr();
		}
		return var;
	}
}
