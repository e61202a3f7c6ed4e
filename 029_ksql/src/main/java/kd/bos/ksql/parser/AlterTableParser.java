/*
 * Parses one ALTER TABLE statement into a SqlAlterTableStmt holding an ordered list of items.
 * parse reads the table name and then calls item for each comma-separated action; item chooses the
 * action from the leading word. Column definitions and table constraints are read by a
 * SqlCreateTableParser built over the same token list, so its reads move the position this parser
 * sees.
 */
package kd.bos.ksql.parser;

import java.util.List;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses ALTER TABLE t ADD columns/constraints | DROP [COLUMN] names | DROP CONSTRAINT names | ALTER COLUMN definition | ADD DEFAULT v FOR col | DROP DEFAULT FOR col, several items separated by commas.
 */
public class AlterTableParser extends SelectParser {
	/**
	 * It shares this parser's token list, so the tokens it consumes are consumed here too.
	 */
	private final SqlCreateTableParser columns;

	public AlterTableParser(TokenList tokenList) {
		super(tokenList);
		this.columns = new SqlCreateTableParser(tokenList);
	}

	public SqlAlterTableStmt parse() throws ParserException {
		_tokenList.match(Token.AlterToken);
		_tokenList.match(Token.TableToken);
		SqlAlterTableStmt stmt = new SqlAlterTableStmt(qualifiedName());
		// The first item has no leading comma; after that each pass starts on the comma that kept
		// the loop going.
		do {
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			stmt.items.add(item());
		} while (isPunct(0, ","));
		// The do-while always reads at least one item, so items has an element 0; item mirrors the
		// first one.
		stmt.item = (SqlObject) stmt.items.get(0);
		return stmt;
	}

	private SqlObject item() throws ParserException {
		if (isWord(0, "ADD")) {
			_tokenList.match();
			if (isWord(0, "DEFAULT")) {
				_tokenList.match();
				// The value is a unary expression, so ADD DEFAULT 0 FOR c parses, but ADD DEFAULT
				// 1 + 2 FOR c stops after 1 and fails where FOR is expected.
				SqlExpr value = unary();
				matchWord("FOR");
				String column = tok(0).value;
				_tokenList.match(Token.IDENTIFIER);
				return new SqlAlterTableAddDefaultItem(column, value);
			}
			SqlAlterTableAddItem add = new SqlAlterTableAddItem();
			if (isWord(0, "COLUMN")) {
				_tokenList.match();
			}
			// ADD (col type[, ...]): the parenthesised list
			boolean list = isPunct(0, "(");
			// Without parentheses only one column or constraint is read. In ADD a INT, b INT the
			// comma goes back to parse, which yields two separate add items.
			if (list) {
				_tokenList.match();
			}
			do {
				if (list && isPunct(0, ",")) {
					_tokenList.match();
				}
				if (columns.isConstraintStart()) {
					add.constraintItemList.add(columns.tableConstraint());
				} else {
					add.columnDefItemList.add(columns.columnDef());
				}
			} while (list && isPunct(0, ","));
			if (list) {
				_tokenList.match(Token.CloseBraceToken);
			}
			return add;
		}
		if (isWord(0, "DROP")) {
			_tokenList.match();
			if (isWord(0, "DEFAULT")) {
				_tokenList.match();
				matchWord("FOR");
				String column = tok(0).value;
				_tokenList.match(Token.IDENTIFIER);
				return new SqlAlterTableDropDefaultItem(column);
			}
			SqlAlterTableDropItem drop = new SqlAlterTableDropItem();
			boolean constraint = isWord(0, "CONSTRAINT");
			if (constraint || isWord(0, "COLUMN")) {
				_tokenList.match();
			}
			// The dropped names are kept as plain strings: constraint names in one list, column
			// names in the other.
			List names = constraint ? drop.constraintItemList : drop.columnDefItemList;
			names.add(tok(0).value);
			_tokenList.match(Token.IDENTIFIER);
			// Looks one token past the comma. In DROP a, b, ADD c INT the names a and b are read,
			// and the comma before ADD is left for parse to start the next item.
			while (isPunct(0, ",") && !isWord(1, "ADD") && !isWord(1, "DROP") && !isWord(1, "ALTER")) {
				_tokenList.match();
				names.add(tok(0).value);
				_tokenList.match(Token.IDENTIFIER);
			}
			return drop;
		}
		if (isWord(0, "ALTER")) {
			_tokenList.match();
			matchWord("COLUMN");
			return new SqlAlterTableAlterColumnItem(columns.columnDef());
		}
		// Any other leading word ends parsing with an error.
		throw TokenList.unexpected(tok(0), "ADD, DROP or ALTER COLUMN");
	}
}
