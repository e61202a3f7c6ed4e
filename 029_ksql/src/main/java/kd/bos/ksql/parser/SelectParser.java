/*
 * A recursive-descent parser for queries, built on the expression parser. Every method reads from
 * the shared token list and decides with one or two tokens of lookahead through isWord, isPunct
 * and tok. select handles UNION chains and their trailing ORDER BY, simpleSelect reads the clauses
 * of one SELECT in a fixed order, and tableSources builds joins from left to right. Subqueries
 * found in FROM are gathered upward into each select's subQueries list, and the INSERT, DELETE and
 * ALTER TABLE parsers reuse hints, qualifiedName and tableSources.
 */
package kd.bos.ksql.parser;

import java.util.List;
import java.util.Locale;
import kd.bos.ksql.dom.HierarchicalQueryClause;
import kd.bos.ksql.dom.KHint;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectInto;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses a query: SELECT [hints] [DISTINCT|ALL] [TOP n[,m] [PERCENT]] items [INTO t] [FROM sources] [WHERE] [GROUP BY [WITH ROLLUP]] [HAVING] [START WITH .. CONNECT BY ..] [ORDER BY] [LIMIT n [OFFSET m]] [OPTION (..)], joined by UNION [ALL].
 */
public class SelectParser extends SqlExprParser {
	public SelectParser(TokenList tokenList) {
		super(tokenList);
	}

	public SqlSelectBase select() throws ParserException {
		SqlSelectBase left = queryTerm();
		SqlSelectBase last = null;
		// Unions nest to the left, so a UNION b UNION ALL c becomes (a UNION b) UNION ALL c.
		while (isWord(0, "UNION")) {
			_tokenList.match();
			int option = SqlUnionSelect.Union;
			if (isWord(0, "ALL")) {
				_tokenList.match();
				option = SqlUnionSelect.UnionAll;
			}
			// Checked before queryTerm consumes the parenthesis, because only an unbracketed
			// branch can have swallowed the union's ORDER BY.
			boolean plain = !isPunct(0, "(");
			SqlSelectBase right = queryTerm();
			left = new SqlUnionSelect(left, right, option);
			last = plain ? right : null;
		}
		// An unbracketed last branch read the trailing ORDER BY as its own, as in SELECT a FROM t
		// UNION SELECT a FROM u ORDER BY a. It is moved to the union so that it sorts the whole
		// result.
		if (last != null) {
			left.orderBy.addAll(last.orderBy);
			last.orderBy.clear();
		}
		// After a bracketed last branch the ORDER BY is still unread, so it is parsed here for the
		// union.
		if (left instanceof SqlUnionSelect && isWord(0, "ORDER")) {
			_tokenList.match();
			matchWord("BY");
			orderByList(left.orderBy);
		}
		return left;
	}

	private SqlSelectBase queryTerm() throws ParserException {
		// A bracketed term may itself hold a full union, which is parsed recursively.
		if (isPunct(0, "(")) {
			_tokenList.match();
			SqlSelectBase select = select();
			matchPunct(")");
			return select;
		}
		return simpleSelect();
	}

	private SqlSelect simpleSelect() throws ParserException {
		_tokenList.match(Token.SelectToken);
		SqlSelect select = new SqlSelect();
		hints(_tokenList, select.getHints());
		if (isWord(0, "DISTINCT")) {
			_tokenList.match();
			select.distinct = 1;
		} else if (isWord(0, "ALL")) {
			_tokenList.match();
			select.distinct = 0;
		}
		// TOP and LIMIT both fill limit, so when both appear, LIMIT replaces TOP's value.
		if (isWord(0, "TOP")) {
			_tokenList.match();
			select.limit = new SqlSelectLimit(intValue());
			// TOP n,m: n rows after the first m
			if (isPunct(0, ",")) {
				_tokenList.match();
				select.limit.offset = intValue();
			}
			if (isWord(0, "PERCENT")) {
				_tokenList.match();
				select.limit.type = SqlSelectLimit.Percent;
			}
		}
		// Items are separated by commas; the first pass never sees a leading comma.
		do {
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			select.selectList.add(selectItem());
		} while (isPunct(0, ","));
		if (isWord(0, "INTO")) {
			_tokenList.match();
			select.into = new SqlSelectInto(qualifiedName());
		}
		if (isWord(0, "FROM")) {
			_tokenList.match();
			select.tableSource = tableSources();
			// The sources' subqueries are copied up so the select lists every derived table
			// beneath it.
			select.subQueries.addAll(select.tableSource.subQueries);
		}
		if (isWord(0, "WHERE")) {
			_tokenList.match();
			select.condition = expr();
		}
		// The hierarchical clause is read before GROUP BY. Either START or CONNECT opens it; START
		// WITH is optional and CONNECT BY is required.
		if (isWord(0, "START") || isWord(0, "CONNECT")) {
			select.hierarchicalQueryClause = new HierarchicalQueryClause();
			if (isWord(0, "START")) {
				_tokenList.match();
				matchWord("WITH");
				select.hierarchicalQueryClause.startWithCondition = expr();
			}
			matchWord("CONNECT");
			matchWord("BY");
			select.hierarchicalQueryClause.connectByCondition = expr();
		}
		if (isWord(0, "GROUP")) {
			_tokenList.match();
			matchWord("BY");
			exprList(select.groupBy);
			// Two tokens of lookahead, so a WITH that is not followed by ROLLUP is left unread.
			if (isWord(0, "WITH") && isWord(1, "ROLLUP")) {
				_tokenList.match();
				_tokenList.match();
				select.hasWithRollUp = true;
			}
		}
		if (isWord(0, "HAVING")) {
			_tokenList.match();
			select.having = expr();
		}
		if (isWord(0, "ORDER")) {
			_tokenList.match();
			matchWord("BY");
			orderByList(select.orderBy);
		}
		if (isWord(0, "LIMIT")) {
			_tokenList.match();
			select.limit = new SqlSelectLimit(intValue());
			if (isWord(0, "OFFSET")) {
				_tokenList.match();
				select.limit.offset = intValue();
			}
		}
		// Each option is a key with an optional single-token value, stored by the tokens' values.
		// OPTION (MAXDOP 1, RECOMPILE) stores MAXDOP with 1 and RECOMPILE with an empty value.
		if (isWord(0, "OPTION")) {
			_tokenList.match();
			matchPunct("(");
			while (!isPunct(0, ")")) {
				Token key = tok(0);
				_tokenList.match();
				String value = "";
				if (!isPunct(0, ",") && !isPunct(0, ")")) {
					value = tok(0).value;
					_tokenList.match();
				}
				select.getOptionMap().put(key.value, value);
				if (isPunct(0, ",")) {
					_tokenList.match();
				}
			}
			matchPunct(")");
		}
		return select;
	}

	/** Hints written as a /*+ ... *&#47; comment: each word, with its (arguments), is one KHint. */
	static void hints(TokenList tokenList, List hints) {
		// All consecutive hint comments are consumed, and each one contributes every name in its
		// body.
		while (tokenList.lookup(0).type == Token.HINT) {
			String body = tokenList.lookup(0).value;
			tokenList.match();
			// Matches a name with optional bracketed argument text: INDEX(t ix) FULL gives INDEX
			// with the argument t ix, and FULL with none. Names are upper-cased, and blank
			// arguments are dropped.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)\\s*(?:\\(([^)]*)\\))?").matcher(body);
			while (m.find()) {
				KHint hint = new KHint(m.group(1).toUpperCase(Locale.ENGLISH));
				if (m.group(2) != null && !m.group(2).trim().isEmpty()) {
					hint.getArgs().add(m.group(2).trim());
				}
				hints.add(hint);
			}
		}
	}

	private int intValue() throws ParserException {
		Token t = tok(0);
		// Only INT tokens qualify, so a value too wide for an int, which the lexer makes LONG or
		// DECIMAL, is reported as unexpected.
		if (t.type != Token.INT) {
			throw TokenList.unexpected(t, "a number");
		}
		_tokenList.match();
		return Integer.parseInt(t.value);
	}

	/** name[.name...] as one dotted name. */
	protected String qualifiedName() throws ParserException {
		// Each dotted part goes through the owning parser's tableName, so a.b.c is joined from
		// three converted parts.
		StringBuilder name = new StringBuilder(_tokenList.getSqlParser().tableName(tok(0)));
		_tokenList.match(Token.IDENTIFIER);
		while (isPunct(0, ".")) {
			_tokenList.match();
			name.append('.').append(_tokenList.getSqlParser().tableName(tok(0)));
			_tokenList.match(Token.IDENTIFIER);
		}
		return name.toString();
	}

	private SqlSelectItem selectItem() throws ParserException {
		SqlExpr expr = expr();
		String alias = null;
		// Without AS, only a name, a quoted name or a string literal right after the expression is
		// an alias; a keyword such as FROM is not.
		if (isWord(0, "AS")) {
			_tokenList.match();
			alias = aliasName();
		} else if (tok(0).type == Token.IDENTIFIER || tok(0).type == Token.QUOTED_IDENTIFIER
				|| tok(0).type == Token.BRACKET_IDENTIFIER || tok(0).type == Token.CHAR) {
			alias = aliasName();
		}
		return new SqlSelectItem(expr, alias);
	}

	/** An alias keeps its spelling; a quoted alias keeps its quotes. */
	private String aliasName() throws ParserException {
		Token t = tok(0);
		// A string alias is accepted as it stands.
		if (t.type == Token.CHAR) {
			_tokenList.match();
			return t.getOrgValue();
		}
		_tokenList.match(Token.IDENTIFIER);
		return t.getOrgValue();
	}

	public SqlTableSourceBase tableSources() throws ParserException {
		// Joins build a left-deep tree, so a, b JOIN c ON x becomes ((a, b) JOIN c) with condition
		// x; ON is optional for every join type.
		SqlTableSourceBase left = tableSource();
		while (true) {
			int joinType;
			if (isPunct(0, ",")) {
				_tokenList.match();
				joinType = SqlJoinedTableSource.CommaJoin;
			} else if (isWord(0, "JOIN") || isWord(0, "INNER")) {
				joinType = SqlJoinedTableSource.InnerJoin;
				// joinWords consumes the optional INNER or OUTER and the required JOIN.
				joinWords("INNER");
			} else if (isWord(0, "LEFT")) {
				joinType = SqlJoinedTableSource.LeftOuterJoin;
				joinWords("LEFT");
			} else if (isWord(0, "RIGHT")) {
				joinType = SqlJoinedTableSource.RightOuterJoin;
				joinWords("RIGHT");
			} else if (isWord(0, "FULL")) {
				joinType = SqlJoinedTableSource.FullOuterJoin;
				joinWords("FULL");
			} else if (isWord(0, "CROSS")) {
				_tokenList.match();
				matchWord("JOIN");
				// CROSS JOIN is stored as a comma join.
				joinType = SqlJoinedTableSource.CommaJoin;
			} else {
				return left;
			}
			SqlJoinedTableSource joined = new SqlJoinedTableSource(left, tableSource(), joinType);
			if (isWord(0, "ON")) {
				_tokenList.match();
				joined.condition = expr();
			}
			// Collects the subqueries of both sides, so the outermost source holds all of them.
			joined.subQueries.addAll(joined.left.subQueries);
			joined.subQueries.addAll(joined.right.subQueries);
			left = joined;
		}
	}

	private void joinWords(String first) throws ParserException {
		if (isWord(0, first)) {
			_tokenList.match();
		}
		if (isWord(0, "OUTER")) {
			_tokenList.match();
		}
		matchWord("JOIN");
	}

	private SqlTableSourceBase tableSource() throws ParserException {
		SqlTableSourceBase source;
		if (isPunct(0, "(")) {
			// A bracket that holds SELECT, directly or one bracket deeper, is a derived table; any
			// other bracket groups joins.
			if (isWord(1, "SELECT") || (isPunct(1, "(") && isWord(2, "SELECT"))) {
				SqlSelectBase sub = subQuery();
				source = new SqlSubQueryTableSource(sub);
				source.subQueries.add(sub);
			} else {
				_tokenList.match();
				source = tableSources();
				matchPunct(")");
				// A bracketed join group returns at once and takes no alias or hint.
				return source;
			}
		} else {
			source = new SqlTableSource(qualifiedName());
		}
		if (isWord(0, "AS")) {
			_tokenList.match();
		}
		if (tok(0).type == Token.IDENTIFIER || tok(0).type == Token.QUOTED_IDENTIFIER || tok(0).type == Token.BRACKET_IDENTIFIER) {
			// The alias keeps the token's value and, separately, its original spelling, which the
			// MySQL output uses.
			source.alias = tok(0).value;
			source.setOrgAlias(tok(0).getOrgValue());
			_tokenList.match();
		}
		// Only a named table takes a WITH (...) hint. Tokens up to the first ) are joined with
		// spaces, with none before commas, so WITH (ROWLOCK, UPDLOCK) gives ROWLOCK, UPDLOCK.
		if (source instanceof SqlTableSource && isWord(0, "WITH") && isPunct(1, "(")) {
			_tokenList.match();
			_tokenList.match();
			StringBuilder hint = new StringBuilder();
			while (!isPunct(0, ")") && tok(0).type != Token.EOF) {
				if (hint.length() > 0 && !isPunct(0, ",")) {
					hint.append(' ');
				}
				hint.append(tok(0).getOrgValue());
				_tokenList.match();
			}
			matchPunct(")");
			((SqlTableSource) source).lockingHint = hint.toString();
		}
		return source;
	}
}
