/*
 * Parses a DELETE statement: hints first, then the target, optional join sources and an optional
 * condition.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses DELETE [hints] [FROM] table [FROM sources] [WHERE condition].
 */
public class DeleteParser extends SelectParser {
	public DeleteParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlDelete parse_delete() throws ParserException {
		_tokenList.match(Token.DeleteToken);
		// Hints come before the table name, but the SqlDelete needs that name to be built, so they
		// are gathered in a temporary list and copied in afterwards.
		List hints = new ArrayList();
		hints(_tokenList, hints);
		if (isWord(0, "FROM")) {
			_tokenList.match();
		}
		SqlDelete delete = new SqlDelete(qualifiedName());
		delete.getHints().addAll(hints);
		// A second FROM brings in the sources that filter the target, as in DELETE t FROM t JOIN u
		// ON ... WHERE ....
		if (isWord(0, "FROM")) {
			_tokenList.match();
			delete.tableSource = tableSources();
		}
		if (isWord(0, "WHERE")) {
			_tokenList.match();
			delete.condition = expr();
		}
		return delete;
	}
}
