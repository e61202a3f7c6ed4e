/*
 * Recursive-descent parser for KSQL expressions over a shared TokenList. Each precedence level
 * calls the next tighter one for its operands and loops while its own operators follow, so chains
 * group to the left. Subqueries are handed to a new SelectParser on the same token list, which
 * carries on from the current position. Binary nodes keep the operator's source word via
 * setExprWord so the text can be written back out.
 */
package kd.bos.ksql.parser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlOverExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.expr.SqlXinListExpr;
import kd.bos.ksql.exception.ParserException;

/**
 * Parses KSQL expressions. Binding from loose to tight: OR, AND, NOT, comparisons (with LIKE, IN, XIN, BETWEEN, IS), + - ||, * / %, unary sign, then primaries.
 */
public class SqlExprParser extends SqlParserBase {
	/**
	 * Only these exact names become SqlAggregateExpr, with DISTINCT or ALL and an OVER clause
	 * allowed; any other call is a plain SqlMethodInvokeExpr.
	 */
	private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("COUNT", "SUM", "AVG", "MAX", "MIN",
			"ROW_NUMBER", "RANK", "DENSE_RANK"));

	protected final TokenList _tokenList;

	public SqlExprParser(TokenList tokenList) {
		this._tokenList = tokenList;
	}

	/**
	 * Looks n tokens ahead without consuming any.
	 */
	protected Token tok(int n) {
		return _tokenList.lookup(n);
	}

	protected boolean is(Token token) {
		return tok(0).equals(token);
	}

	/**
	 * A word matches whether it was lexed as a keyword or an identifier; the text must match
	 * exactly.
	 */
	protected boolean isWord(int n, String word) {
		Token t = tok(n);
		return (t.type == Token.KEYWORD || t.type == Token.IDENTIFIER) && t.value.equals(word);
	}

	protected boolean isPunct(int n, String p) {
		Token t = tok(n);
		return t.type == Token.PUNCTUATION && t.value.equals(p);
	}

	protected void matchWord(String word) throws ParserException {
		if (!isWord(0, word)) {
			throw TokenList.unexpected(tok(0), word);
		}
		_tokenList.match();
	}

	protected void matchPunct(String p) throws ParserException {
		if (!isPunct(0, p)) {
			throw TokenList.unexpected(tok(0), "'" + p + "'");
		}
		_tokenList.match();
	}

	/** Parses expressions separated by commas into the list, up to the first token that cannot start one. */
	public void exprList(Collection exprCol) throws ParserException {
		// Allows an empty list, so f() yields no parameters; the stop tokens are ), end of input
		// and ;.
		if (isPunct(0, ")") || tok(0).type == Token.EOF || isPunct(0, ";")) {
			return;
		}
		exprCol.add(expr());
		while (isPunct(0, ",")) {
			_tokenList.match();
			exprCol.add(expr());
		}
	}

	public SqlExpr expr() throws ParserException {
		SqlExpr left = and();
		// Left-associative: a OR b OR c becomes ((a OR b) OR c), and AND binds tighter because
		// each operand comes from and().
		while (isWord(0, "OR")) {
			_tokenList.match();
			left = binary(left, SqlBinaryOpExpr.BooleanOr, and(), "OR");
		}
		return left;
	}

	private SqlExpr and() throws ParserException {
		SqlExpr left = not();
		while (isWord(0, "AND")) {
			_tokenList.match();
			left = binary(left, SqlBinaryOpExpr.BooleanAnd, not(), "AND");
		}
		return left;
	}

	private SqlExpr not() throws ParserException {
		// NOT EXISTS is left for primary, so the NOT ends up inside SqlExistsExpr rather than as a
		// SqlNotExpr. NOT NOT a nests two SqlNotExpr nodes.
		if (isWord(0, "NOT") && !isWord(1, "EXISTS")) {
			_tokenList.match();
			return new SqlNotExpr(not());
		}
		return relational();
	}

	private static SqlBinaryOpExpr binary(SqlExpr left, int operator, SqlExpr right, String word) {
		SqlBinaryOpExpr expr = new SqlBinaryOpExpr(left, operator, right);
		expr.setExprWord(word);
		return expr;
	}

	private SqlExpr relational() throws ParserException {
		SqlExpr left = additive();
		while (true) {
			Token t = tok(0);
			// A non-negative result means the token is a comparison operator.
			int op = comparison(t);
			if (op >= 0) {
				_tokenList.match();
				SqlExpr right;
				// ALL, ANY and SOME must be followed by a parenthesised subquery.
				if (isWord(0, "ALL") || isWord(0, "ANY") || isWord(0, "SOME")) {
					String word = tok(0).value;
					_tokenList.match();
					SqlSelectBase sub = subQuery();
					right = "ALL".equals(word) ? new SqlAllExpr(sub) : "ANY".equals(word) ? new SqlAnyExpr(sub) : new SqlSomeExpr(sub);
				} else {
					right = additive();
				}
				// The operator token's original text is kept as the node's word.
				left = binary(left, op, right, t.getOrgValue());
				// Looping again lets comparisons chain: a = b = c becomes ((a = b) = c).
				continue;
			}
			boolean not = false;
			// NOT is consumed only when one of these words follows. Any other NOT ends the loop,
			// leaving it for the caller.
			if (isWord(0, "NOT") && (isWord(1, "LIKE") || isWord(1, "ILIKE") || isWord(1, "IN") || isWord(1, "BETWEEN"))) {
				_tokenList.match();
				not = true;
			}
			if (isWord(0, "LIKE") || isWord(0, "ILIKE")) {
				boolean ilike = isWord(0, "ILIKE");
				String word = tok(0).getOrgValue();
				_tokenList.match();
				int operator = ilike ? (not ? SqlBinaryOpExpr.NotILike : SqlBinaryOpExpr.ILike)
						: (not ? SqlBinaryOpExpr.NotLike : SqlBinaryOpExpr.Like);
				// The pattern is an additive expression, so a LIKE 'x' || 'y' matches against the
				// concatenation.
				left = binary(left, operator, additive(), word);
				// ESCAPE wraps the LIKE node, giving ((a LIKE p) ESCAPE e).
				if (isWord(0, "ESCAPE")) {
					_tokenList.match();
					left = binary(left, SqlBinaryOpExpr.Escape, additive(), "ESCAPE");
				}
			} else if (isWord(0, "IN")) {
				_tokenList.match();
				matchPunct("(");
				// SELECT, or an opening parenthesis followed by SELECT, marks a subquery; anything
				// else is a value list.
				if (isWord(0, "SELECT") || isPunct(0, "(") && isWord(1, "SELECT")) {
					SqlSelectBase sub = new SelectParser(_tokenList).select();
					matchPunct(")");
					left = new SqlInSubQueryExpr(left, not, sub);
				} else {
					SqlInListExpr in = new SqlInListExpr(left, not);
					exprList(in.targetList);
					matchPunct(")");
					left = in;
				}
			} else if (isWord(0, "XIN")) {
				_tokenList.match();
				matchPunct("(");
				SqlXinListExpr xin = new SqlXinListExpr(left);
				exprList(xin.targetList);
				matchPunct(")");
				left = xin;
			} else if (isWord(0, "BETWEEN")) {
				_tokenList.match();
				SqlExpr begin = additive();
				matchWord("AND");
				// The AND is taken by BETWEEN because the bounds are additive expressions, so a
				// BETWEEN 1 AND 2 AND b becomes ((a BETWEEN 1 AND 2) AND b).
				left = new SqlBetweenExpr(left, not, begin, additive());
			} else if (isWord(0, "IS")) {
				_tokenList.match();
				int operator = SqlBinaryOpExpr.Is;
				if (isWord(0, "NOT")) {
					_tokenList.match();
					operator = SqlBinaryOpExpr.IsNot;
				}
				// The right side is read as an ordinary operand, so x IS NOT NULL yields IsNot
				// with a SqlNullExpr on the right.
				left = binary(left, operator, additive(), operator == SqlBinaryOpExpr.Is ? "IS" : "IS NOT");
			} else if (not) {
				throw TokenList.unexpected(tok(0), "LIKE, IN or BETWEEN");
			} else {
				return left;
			}
		}
	}

	/**
	 * Only punctuation tokens can be comparisons; <> and != map to different operator codes.
	 */
	private static int comparison(Token t) {
		if (t.type != Token.PUNCTUATION) {
			return -1;
		}
		switch (t.value) {
		case "=":
			return SqlBinaryOpExpr.Equality;
		case ">":
			return SqlBinaryOpExpr.GreaterThan;
		case ">=":
			return SqlBinaryOpExpr.GreaterThanOrEqual;
		case "<":
			return SqlBinaryOpExpr.LessThan;
		case "<=":
			return SqlBinaryOpExpr.LessThanOrEqual;
		case "<>":
			return SqlBinaryOpExpr.LessThanOrGreater;
		case "!=":
			return SqlBinaryOpExpr.NotEqual;
		case "!<":
			return SqlBinaryOpExpr.NotLessThan;
		case "!>":
			return SqlBinaryOpExpr.NotGreaterThan;
		default:
			return -1;
		}
	}

	/**
	 * The bitwise operators share this level with + - ||, so a + b & c becomes ((a + b) & c).
	 */
	private SqlExpr additive() throws ParserException {
		SqlExpr left = multiplicative();
		while (true) {
			int op;
			if (isPunct(0, "+")) {
				op = SqlBinaryOpExpr.Add;
			} else if (isPunct(0, "-")) {
				op = SqlBinaryOpExpr.Subtract;
			} else if (isPunct(0, "||")) {
				op = SqlBinaryOpExpr.Concat;
			} else if (isPunct(0, "&")) {
				op = SqlBinaryOpExpr.BitwiseAnd;
			} else if (isPunct(0, "|")) {
				op = SqlBinaryOpExpr.BitwiseOr;
			} else if (isPunct(0, "^")) {
				op = SqlBinaryOpExpr.BitwiseXor;
			} else {
				return left;
			}
			String word = tok(0).value;
			_tokenList.match();
			left = binary(left, op, multiplicative(), word);
		}
	}

	private SqlExpr multiplicative() throws ParserException {
		SqlExpr left = unary();
		while (true) {
			int op;
			if (isPunct(0, "*")) {
				op = SqlBinaryOpExpr.Multiply;
			} else if (isPunct(0, "/")) {
				op = SqlBinaryOpExpr.Divide;
			} else if (isPunct(0, "%")) {
				op = SqlBinaryOpExpr.Mod;
			} else if (isPunct(0, ">>")) {
				// >> binds at the same level as * / %.
				op = SqlBinaryOpExpr.RightShift;
			} else {
				return left;
			}
			String word = tok(0).value;
			_tokenList.match();
			left = binary(left, op, unary(), word);
		}
	}

	protected SqlExpr unary() throws ParserException {
		if (isPunct(0, "-")) {
			_tokenList.match();
			Token t = tok(0);
			// A minus directly before a numeric literal is folded into it: -5 becomes SqlIntExpr
			// with value -5 and text "-5".
			if (t.type == Token.INT) {
				_tokenList.match();
				return new SqlIntExpr(-Integer.parseInt(t.value), "-" + t.value);
			}
			if (t.type == Token.LONG) {
				_tokenList.match();
				return new SqlLongExpr(-Long.parseLong(t.value), "-" + t.value);
			}
			if (t.type == Token.DECIMAL) {
				_tokenList.match();
				return new SqlDoubleExpr("-" + t.value);
			}
			// Any other negated operand becomes 0 - operand, so -x yields a Subtract node.
			return binary(new SqlIntExpr(0), SqlBinaryOpExpr.Subtract, primary(), "-");
		}
		// A unary plus is dropped and leaves no node.
		if (isPunct(0, "+")) {
			_tokenList.match();
		}
		return primary();
	}

	protected SqlSelectBase subQuery() throws ParserException {
		matchPunct("(");
		SqlSelectBase select = new SelectParser(_tokenList).select();
		matchPunct(")");
		return select;
	}

	public SqlExpr primary() throws ParserException {
		Token t = tok(0);
		switch (t.type) {
		case Token.INT:
			_tokenList.match();
			return new SqlIntExpr(Integer.parseInt(t.value), t.value);
		case Token.LONG:
			_tokenList.match();
			return new SqlLongExpr(Long.parseLong(t.value), t.value);
		case Token.DECIMAL:
			_tokenList.match();
			return new SqlDoubleExpr(t.value);
		case Token.CHAR:
			_tokenList.match();
			return new SqlCharExpr(t.value);
		case Token.NCHAR:
			_tokenList.match();
			return new SqlNCharExpr(t.value);
		case Token.VARIANT:
			_tokenList.match();
			return new SqlVarRefExpr(t.value);
		default:
			break;
		}
		// A bare * is the all-columns operand, as in count(*).
		if (isPunct(0, "*")) {
			_tokenList.match();
			return new SqlAllColumnExpr();
		}
		if (isPunct(0, "(")) {
			// Either ( SELECT or (( SELECT marks a scalar subquery.
			if (isWord(1, "SELECT") || (isPunct(1, "(") && isWord(2, "SELECT"))) {
				SqlSelectBase sub = subQuery();
				return new QueryExpr(sub);
			}
			// Grouping parentheses leave no node, so the tree keeps the grouping only through its
			// shape.
			_tokenList.match();
			SqlExpr expr = expr();
			matchPunct(")");
			return expr;
		}
		if (isPunct(0, "{")) {
			return dateTime();
		}
		if (isWord(0, "NULL")) {
			_tokenList.match();
			return new SqlNullExpr();
		}
		if (isWord(0, "CASE")) {
			return caseExpr();
		}
		// In Java && binds tighter than ||, so this reads as (NOT followed by EXISTS) or EXISTS
		// alone.
		if (isWord(0, "NOT") && isWord(1, "EXISTS") || isWord(0, "EXISTS")) {
			boolean not = isWord(0, "NOT");
			if (not) {
				_tokenList.match();
			}
			_tokenList.match();
			return new SqlExistsExpr(subQuery(), not);
		}
		if (isWord(0, "PRIOR")) {
			_tokenList.match();
			Token name = tok(0);
			_tokenList.match(Token.IDENTIFIER);
			return new SqlPriorIdentifierExpr(name.value);
		}
		// A keyword counts as a name only when ( follows it, so a keyword can be called like a
		// function.
		if (t.type == Token.IDENTIFIER || t.type == Token.QUOTED_IDENTIFIER || t.type == Token.BRACKET_IDENTIFIER
				|| (t.type == Token.KEYWORD && isPunct(1, "("))) {
			_tokenList.match();
			if (isPunct(0, "(")) {
				return invoke(t);
			}
			SqlExpr expr = new SqlIdentifierExpr(t.value, t.getOrgValue());
			// Dotted names group to the left: s.t.c becomes Dot(Dot(s, t), c), and t.* ends in an
			// all-columns node.
			while (isPunct(0, ".")) {
				_tokenList.match();
				Token member = tok(0);
				SqlExpr right;
				if (isPunct(0, "*")) {
					_tokenList.match();
					right = new SqlAllColumnExpr();
				} else {
					_tokenList.match(Token.IDENTIFIER);
					right = new SqlIdentifierExpr(member.value, member.getOrgValue());
				}
				expr = binary(expr, SqlBinaryOpExpr.Dot, right, ".");
			}
			return expr;
		}
		throw TokenList.unexpected(t, "an expression");
	}

	private SqlExpr invoke(Token name) throws ParserException {
		matchPunct("(");
		String methodName = name.value;
		// The name is compared exactly as the token holds it.
		if (AGGREGATES.contains(methodName)) {
			SqlAggregateExpr agg = new SqlAggregateExpr(methodName);
			if (isWord(0, "DISTINCT")) {
				_tokenList.match();
				agg.option = SqlAggregateExpr.Distinct;
			} else if (isWord(0, "ALL")) {
				_tokenList.match();
			}
			exprList(agg.paramList);
			matchPunct(")");
			// OVER is only read after an aggregate, with optional PARTITION BY and ORDER BY in
			// that order.
			if (isWord(0, "OVER")) {
				_tokenList.match();
				matchPunct("(");
				agg.overExpr = new SqlOverExpr();
				if (isWord(0, "PARTITION")) {
					_tokenList.match();
					matchWord("BY");
					exprList(agg.overExpr.partition);
				}
				if (isWord(0, "ORDER")) {
					_tokenList.match();
					matchWord("BY");
					orderByList(agg.overExpr.orderBy);
				}
				matchPunct(")");
			}
			return agg;
		}
		SqlMethodInvokeExpr invoke = new SqlMethodInvokeExpr(methodName);
		exprList(invoke.parameters);
		matchPunct(")");
		return invoke;
	}

	/** Items of ORDER BY: expr [PINYIN|STROKE|RADICAL] [ASC|DESC]. */
	public void orderByList(Collection items) throws ParserException {
		do {
			if (isPunct(0, ",")) {
				_tokenList.match();
			}
			SqlExpr expr = expr();
			// The Chinese sort kind is 2 for PINYIN, 3 for STROKE, 4 for RADICAL, and -1 when none
			// is given.
			int chinese = -1;
			String chineseWord = null;
			if (isWord(0, "PINYIN") || isWord(0, "STROKE") || isWord(0, "RADICAL")) {
				chineseWord = tok(0).getOrgValue();
				chinese = isWord(0, "PINYIN") ? 2 : isWord(0, "STROKE") ? 3 : 4;
				_tokenList.match();
			}
			// Mode 0 is ascending, the default with an empty word; DESC gives 1.
			int mode = 0;
			String modeWord = "";
			if (isWord(0, "ASC") || isWord(0, "DESC")) {
				mode = isWord(0, "DESC") ? 1 : 0;
				modeWord = tok(0).getOrgValue();
				_tokenList.match();
			}
			SqlOrderByItem item = new SqlOrderByItem(expr, mode, chinese);
			item.setOrgOrderByName(modeWord);
			item.setOrgChineseOrderByType(chineseWord);
			items.add(item);
		} while (isPunct(0, ","));
	}

	private SqlExpr caseExpr() throws ParserException {
		matchWord("CASE");
		SqlCaseExpr expr = new SqlCaseExpr();
		// A CASE with no value is the searched form, where each WHEN holds a condition.
		if (!isWord(0, "WHEN")) {
			expr.valueExpr = expr();
		}
		// Zero WHEN branches are accepted, so CASE x END parses with an empty item list.
		while (isWord(0, "WHEN")) {
			_tokenList.match();
			SqlExpr condition = expr();
			matchWord("THEN");
			expr.itemList.add(new SqlCaseItem(condition, expr()));
		}
		if (isWord(0, "ELSE")) {
			_tokenList.match();
			expr.elseExpr = expr();
		}
		matchWord("END");
		return expr;
	}

	/** {ts'yyyy-MM-dd HH:mm:ss'}, {d'yyyy-MM-dd'} or {t'HH:mm:ss'}. */
	private SqlExpr dateTime() throws ParserException {
		matchPunct("{");
		Token kind = tok(0);
		// The kind letter must be an identifier token and is then compared against TS, D and T.
		_tokenList.match(Token.IDENTIFIER);
		Token text = tok(0);
		if (text.type != Token.CHAR) {
			throw TokenList.unexpected(text, "a date/time string");
		}
		_tokenList.match();
		matchPunct("}");
		int timeType;
		if ("TS".equals(kind.value)) {
			timeType = SqlDateTimeExpr.TIMESTAMP;
		} else if ("D".equals(kind.value)) {
			timeType = SqlDateTimeExpr.DATE;
		} else if ("T".equals(kind.value)) {
			timeType = SqlDateTimeExpr.TIME;
		} else {
			throw TokenList.unexpected(kind, "ts, d or t");
		}
		// A RuntimeException from SqlDateTimeExpr on bad text is turned into a ParserException
		// giving the literal's line and column.
		try {
			return new SqlDateTimeExpr(timeType, text.value);
		} catch (RuntimeException e) {
			throw new ParserException("bad date/time '" + text.value + "', at line " + text.beginLine + " column "
					+ text.beginColumn, text.beginLine, text.beginColumn);
		}
	}
}
