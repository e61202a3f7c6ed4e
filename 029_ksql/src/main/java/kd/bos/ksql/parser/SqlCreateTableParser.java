/*
 * Parses the part of a CREATE TABLE statement after CREATE, into a SqlCreateTableStmt with
 * separate column and constraint lists. Inside the parentheses, isConstraintStart decides for each
 * entry whether tableConstraint or columnDef reads it, so columns and constraints may come in any
 * order. The protected helpers are also used by AlterTableParser over its own token list.
 */
package kd.bos.ksql.parser;

import java.util.List;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses CREATE TABLE name (column definitions and constraints) [TABLESPACE ts]; the list is at TABLE.
 */
public class SqlCreateTableParser extends SelectParser {
	public SqlCreateTableParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlCreateTableStmt parse() throws ParserException {
		_tokenList.match(Token.TableToken);
		SqlCreateTableStmt stmt = new SqlCreateTableStmt(qualifiedName());
		matchPunct("(");
		do {
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			// Entries keep their source order within each list, but the order between columns and
			// constraints is not recorded.
			if (isConstraintStart()) {
				stmt.constraintList.add(tableConstraint());
			} else {
				stmt.columnList.add(columnDef());
			}
		} while (isPunct(0, ","));
		matchPunct(")");
		// TABLESPACE is only recognised as an identifier token, unlike the words that go through
		// isWord, which also accept keywords.
		if (tok(0).type == Token.IDENTIFIER && "TABLESPACE".equals(tok(0).value)) {
			_tokenList.match();
			stmt.tableSpace = tok(0).value;
			_tokenList.match(Token.IDENTIFIER);
		}
		return stmt;
	}

	protected boolean isConstraintStart() {
		return isWord(0, "CONSTRAINT") || isWord(0, "PRIMARY") || isWord(0, "UNIQUE") || isWord(0, "FOREIGN")
				|| isWord(0, "CHECK");
	}

	/** [CONSTRAINT name] PRIMARY KEY [CLUSTERED] (cols) | UNIQUE [CLUSTERED] (cols) | FOREIGN KEY (cols) REFERENCES t (cols) | CHECK (expr). */
	protected SqlTableConstraint tableConstraint() throws ParserException {
		// Stays null for a constraint with no CONSTRAINT name prefix.
		String name = null;
		if (isWord(0, "CONSTRAINT")) {
			_tokenList.match();
			name = tok(0).value;
			_tokenList.match(Token.IDENTIFIER);
		}
		SqlTableConstraint constraint;
		if (isWord(0, "PRIMARY")) {
			_tokenList.match();
			matchWord("KEY");
			SqlTablePrimaryKey pk = new SqlTablePrimaryKey();
			pk.clustered = clustered();
			nameList(pk.columnList);
			constraint = pk;
		} else if (isWord(0, "UNIQUE")) {
			_tokenList.match();
			SqlTableUnique unique = new SqlTableUnique();
			unique.clustered = clustered();
			nameList(unique.columnList);
			constraint = unique;
		} else if (isWord(0, "FOREIGN")) {
			_tokenList.match();
			matchWord("KEY");
			SqlTableForeignKey fk = new SqlTableForeignKey();
			nameList(fk.columnList);
			matchWord("REFERENCES");
			fk.refTableName = qualifiedName();
			nameList(fk.refColumnList);
			constraint = fk;
		} else if (isWord(0, "CHECK")) {
			_tokenList.match();
			SqlTableCheck check = new SqlTableCheck();
			matchPunct("(");
			check.expr = expr();
			matchPunct(")");
			constraint = check;
		} else {
			throw TokenList.unexpected(tok(0), "PRIMARY KEY, UNIQUE, FOREIGN KEY or CHECK");
		}
		constraint.name = name;
		return constraint;
	}

	/**
	 * True only for CLUSTERED; NONCLUSTERED is consumed but gives the same false as writing
	 * nothing.
	 */
	private boolean clustered() {
		if (isWord(0, "CLUSTERED")) {
			_tokenList.match();
			return true;
		}
		// NONCLUSTERED is accepted only as an identifier token.
		if (tok(0).type == Token.IDENTIFIER && "NONCLUSTERED".equals(tok(0).value)) {
			_tokenList.match();
		}
		return false;
	}

	/**
	 * At least one name is required, so an empty () fails at the identifier match.
	 */
	protected void nameList(List names) throws ParserException {
		matchPunct("(");
		do {
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			names.add(tok(0).value);
			_tokenList.match(Token.IDENTIFIER);
		} while (isPunct(0, ","));
		matchPunct(")");
	}

	/** name type[(length | precision, scale)] [NULL | NOT NULL] [DEFAULT expr] [IDENTITY] [CONSTRAINT name] [PRIMARY KEY [CLUSTERED]] [UNIQUE] [CHECK (expr)]. */
	protected SqlColumnDef columnDef() throws ParserException {
		SqlColumnDef column = new SqlColumnDef(tok(0).value);
		_tokenList.match(Token.IDENTIFIER);
		StringBuilder type = new StringBuilder(tok(0).value);
		_tokenList.match(Token.IDENTIFIER);
		// Extra type words are joined with one space, so DOUBLE PRECISION gives the type text
		// "DOUBLE PRECISION".
		while (tok(0).type == Token.IDENTIFIER && ("PRECISION".equals(tok(0).value) || "VARYING".equals(tok(0).value) || "RAW".equals(tok(0).value))) {
			type.append(' ').append(tok(0).value);
			_tokenList.match();
		}
		column.dataType = type.toString();
		if (isPunct(0, "(")) {
			_tokenList.match();
			// The first number goes to both length and precision. DECIMAL(18,2) gives length and
			// precision 18 and scale 2; VARCHAR(50) sets only length and precision to 50.
			column.length = intArg();
			column.precision = column.length;
			if (isPunct(0, ",")) {
				_tokenList.match();
				column.scale = intArg();
			}
			matchPunct(")");
		}
		// Options may come in any order and may repeat, with later ones overwriting: NULL NOT NULL
		// ends with allowNull false. The first token that is not an option, such as a comma or a
		// closing parenthesis, ends the loop unconsumed.
		while (true) {
			// The two-word NOT NULL is tested before the single NULL.
			if (isWord(0, "NOT") && isWord(1, "NULL")) {
				_tokenList.match();
				_tokenList.match();
				column.allowNull = Boolean.FALSE;
			} else if (isWord(0, "NULL")) {
				_tokenList.match();
				column.allowNull = Boolean.TRUE;
			} else if (isWord(0, "DEFAULT")) {
				_tokenList.match();
				column.defaultValueExpr = additiveDefault();
			} else if (isWord(0, "IDENTITY") || (tok(0).type == Token.IDENTIFIER && "AUTO_INCREMENT".equals(tok(0).value))) {
				_tokenList.match();
				// The seed and step of IDENTITY(seed, step) are read and dropped; only the
				// autoIncrement flag is kept.
				if (isPunct(0, "(")) {
					_tokenList.match();
					intArg();
					matchPunct(",");
					intArg();
					matchPunct(")");
				}
				column.autoIncrement = true;
			} else if (isWord(0, "CONSTRAINT")) {
				_tokenList.match();
				// Only the name is stored here; the constraint it names is read by the branches
				// that follow.
				column.containtName = tok(0).value;
				_tokenList.match(Token.IDENTIFIER);
			} else if (isWord(0, "PRIMARY")) {
				_tokenList.match();
				matchWord("KEY");
				column.isPrimaryKey = true;
				column.clustered = clustered();
			} else if (isWord(0, "UNIQUE")) {
				_tokenList.match();
				column.isUnique = true;
			} else if (isWord(0, "CHECK")) {
				_tokenList.match();
				matchPunct("(");
				column.checkExpr = expr();
				matchPunct(")");
			} else {
				return column;
			}
		}
	}

	/**
	 * A parenthesised default may be any expression. Otherwise only a unary one is read, so in
	 * DEFAULT 0 NOT NULL parsing stops after 0 and NOT NULL is still seen as an option.
	 */
	private SqlExpr additiveDefault() throws ParserException {
		if (isPunct(0, "(")) {
			_tokenList.match();
			SqlExpr expr = expr();
			matchPunct(")");
			return expr;
		}
		return unary();
	}

	/**
	 * Only INT tokens are accepted, so a LONG or decimal number in a type argument is an error.
	 */
	private int intArg() throws ParserException {
		Token t = tok(0);
		if (t.type != Token.INT) {
			throw TokenList.unexpected(t, "a number");
		}
		_tokenList.match();
		return Integer.parseInt(t.value);
	}
}
