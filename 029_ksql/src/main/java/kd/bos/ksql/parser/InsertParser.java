/*
 * Parses an INSERT statement into its target, an optional column list, and either one VALUES row
 * or a query.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses INSERT [hints] INTO table [(columns)] VALUES (values) | query.
 */
public class InsertParser extends SelectParser {
	public InsertParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlInsert insert() throws ParserException {
		_tokenList.match(Token.InsertToken);
		// Collected before the SqlInsert exists, because its constructor needs the table name that
		// is read afterwards.
		List hints = new ArrayList();
		hints(_tokenList, hints);
		_tokenList.match(Token.IntoToken);
		SqlInsert insert = new SqlInsert(qualifiedName());
		insert.getHints().addAll(hints);
		// A parenthesis followed by SELECT is a bracketed query, not a column list, so INSERT INTO
		// t (SELECT ...) skips to select().
		if (isPunct(0, "(") && !isWord(1, "SELECT")) {
			_tokenList.match();
			do {
				if (isPunct(0, ",")) {
					_tokenList.match();
				}
				// Stores the token's value, which the lexer upper-cases for plain names, so col1
				// becomes COL1.
				insert.columnList.add(tok(0).value);
				_tokenList.match(Token.IDENTIFIER);
			} while (isPunct(0, ","));
			matchPunct(")");
		}
		// Only one row is read; anything other than VALUES is parsed as a query.
		if (isWord(0, "VALUES")) {
			_tokenList.match();
			matchPunct("(");
			exprList(insert.valueList);
			matchPunct(")");
		} else {
			insert.subQuery = select();
		}
		return insert;
	}
}
