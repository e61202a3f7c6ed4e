/*
 * Builds a SqlUpdate by walking the statement left to right with helpers inherited from
 * SelectParser. It reads the hints, the target table and an optional alias, then the SET items,
 * then optional FROM sources and a WHERE condition, and stores each on the SqlUpdate.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses UPDATE [hints] table [alias] SET name = value | (names) = (query), ... [FROM sources] [WHERE condition].
 */
public class UpdateParser extends SelectParser {
	public UpdateParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlUpdate update() throws ParserException {
		_tokenList.match(Token.UpdateToken);
		List hints = new ArrayList();
		hints(_tokenList, hints);
		SqlTableSource table = new SqlTableSource(qualifiedName());
		// Only a plain IDENTIFIER token is taken as the alias; any other token leaves the table
		// unaliased and is left for the SET match.
		if (tok(0).type == Token.IDENTIFIER) {
			table.alias = tok(0).value;
			table.setOrgAlias(tok(0).getOrgValue());
			_tokenList.match();
		}
		SqlUpdate update = new SqlUpdate(table);
		update.getHints().addAll(hints);
		_tokenList.match(Token.SetToken);
		do {
			// The loop test sees a comma without consuming it, so this step consumes it at the top
			// of the next item. For example, 'SET a = 1, (b, c) = (SELECT x, y FROM t)' yields one
			// SqlUpdateItem followed by one SubQueryUpdateItem.
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			if (isPunct(0, "(")) {
				_tokenList.match();
				SubQueryUpdateItem item = new SubQueryUpdateItem();
				do {
					if (isPunct(0, ",")) {
						_tokenList.match();
					}
					item.columnList.add(qualifiedName());
				} while (isPunct(0, ","));
				matchPunct(")");
				matchPunct("=");
				matchPunct("(");
				SqlSelectBase sub = select();
				// A select() result that is not a single SqlSelect, such as a combined query, is
				// rejected at the current token.
				if (!(sub instanceof SqlSelect)) {
					throw TokenList.unexpected(tok(0), "a single SELECT");
				}
				item.subQuery = (SqlSelect) sub;
				matchPunct(")");
				update.updateList.add(item);
			} else {
				String name = qualifiedName();
				matchPunct("=");
				update.updateList.add(new SqlUpdateItem(name, expr()));
			}
		} while (isPunct(0, ","));
		if (isWord(0, "FROM")) {
			_tokenList.match();
			update.tableSource = tableSources();
		}
		if (isWord(0, "WHERE")) {
			_tokenList.match();
			update.condition = expr();
		}
		return update;
	}
}
