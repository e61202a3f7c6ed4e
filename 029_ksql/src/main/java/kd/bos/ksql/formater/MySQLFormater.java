/*
 * Reuses the HANA formatter and overrides only the points where MySQL differs; each override
 * either writes a node itself or falls through to the HANA code. Table names, aliases and plain
 * identifiers keep their original spelling, while KSQL_ catalogue columns and unmatched forms keep
 * HANA's handling. Operands are written recursively through formatExpr, so a rewritten CONCAT or
 * DATE_ADD can contain further rewritten nodes. Everything goes into the inherited buffer, which
 * formatSelect also edits after the parent has written to it.
 */
package kd.bos.ksql.formater;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.parser.Token;

/**
 * The MySQL family (MySQL, TDSQL, TiDB): HANA's SQL (LIMIT ... OFFSET, IFNULL, CURRENT_TIMESTAMP) where MySQL takes
 * it, and MySQL's own where it refuses HANA's: NOW(), the date-part functions, DATE_ADD, a select without FROM,
 * the catalogue of INFORMATION_SCHEMA, CONCAT for strings, and table names and aliases as written, since MySQL's are
 * case-sensitive (TransUtil parses the text with keepNameCase for it).
 */
public class MySQLFormater extends HANASQLFormater {

	/** The functions MySQL has under their KSQL name, which HANA writes through TO_NUMBER(TO_CHAR(...)). */
	private static final Set<String> DATE_PARTS = new HashSet<>(Arrays.asList("YEAR", "QUARTER", "MONTH", "WEEK",
			"DAYOFYEAR", "DAYOFMONTH", "DAYOFWEEK", "HOUR", "MINUTE", "SECOND"));

	/** The functions whose value is a string, so that + next to them joins strings. */
	private static final Set<String> STRING_FUNCTIONS = new HashSet<>(Arrays.asList("CHAR", "LTRIM", "RTRIM", "LCASE",
			"LOWER", "UPPER", "UCASE", "SUBSTR", "SUBSTRING"));

	/**
	 * The exact text cut from a select that has no table source.
	 */
	private static final String FROM_DUMMY = " FROM DUMMY";

	public MySQLFormater() {
		super(null);
	}

	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		// The remembered offset limits the search to text written for this select, not to earlier
		// parts of the buffer.
		int start = buffer.length();
		super.formatSelect(select);
		// Only a select without FROM is edited, so SELECT 1 comes out without the dummy source.
		if (select.tableSource == null) {
			int dummy = buffer.indexOf(FROM_DUMMY, start);
			buffer.delete(dummy, dummy + FROM_DUMMY.length());
		}
	}

	@Override
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		// A subquery source is written as its bracketed select, followed by the alias handled
		// below.
		if (tableSource instanceof SqlSubQueryTableSource) {
			buffer.append('(');
			formatSelectBase(((SqlSubQueryTableSource) tableSource).subQuery);
			buffer.append(')');
		} else if (!(tableSource instanceof SqlTableSource) || ((SqlTableSource) tableSource).name.startsWith("#")) {
			// joins (whose sides come back here) and the names that HANA's formatter rejects
			super.formatTableSource(tableSource);
			// Returns early so the alias code below is skipped for these sources.
			return;
		} else if (((SqlTableSource) tableSource).name.equalsIgnoreCase(Token.USERTABLES.value)) {
			buffer.append("(SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = DATABASE())");
			if (tableSource.alias == null || tableSource.alias.length() == 0) {
				// a derived table must have a name in MySQL
				buffer.append(' ').append(Token.USERTABLES.value);
			}
		} else {
			// Written as in the source text, with no upper-casing.
			buffer.append(((SqlTableSource) tableSource).name);
		}
		// The alias keeps its original spelling from getOrgAlias, so qualifiers written the same
		// way still match it under MySQL's case rules.
		if (tableSource.alias != null && tableSource.alias.length() != 0) {
			buffer.append(' ').append(tableSource.getOrgAlias());
		}
	}

	/** The table names compared with the catalogue's columns (KSQL_TABNAME = 'name') stay as written too. */
	@Override
	protected boolean isToUpperCaseExpr(SqlIdentifierExpr expr) {
		return false;
	}

	/** Names as written (qualifiers must match the table names and aliases); the KSQL catalogue columns as HANA's. */
	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		SqlIdentifierExpr ident = (SqlIdentifierExpr) expr;
		// The original spelling is used only when it differs from the parsed value by case alone:
		// fId, parsed as FID, is written fId. KSQL_ names and every other value go to HANA's code.
		if (ident.getOrgValue().equalsIgnoreCase(ident.value) && !ident.value.startsWith("KSQL_")) {
			buffer.append(ident.getOrgValue());
		} else {
			super.formatIdentifierExpr(expr);
		}
	}

	/** KSQL's || and the + of strings are CONCAT: MySQL's || is OR, and its + adds numbers. */
	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
		// Concat always becomes CONCAT, and Add only when isString finds a string on either side.
		// So a + b of two columns stays numeric, while 'x' + name becomes CONCAT('x', name).
		if (expr.operator == SqlBinaryOpExpr.Concat
				|| expr.operator == SqlBinaryOpExpr.Add && (isString(expr.left) || isString(expr.right))) {
			buffer.append("CONCAT(");
			// Operands are written recursively, so 'a' + b + c, parsed as ('a' + b) + c, becomes
			// CONCAT(CONCAT('a', b), c).
			formatExpr(expr.left, false);
			buffer.append(", ");
			formatExpr(expr.right, false);
			buffer.append(')');
		} else {
			super.formatBinaryOpExpr(expr, appendBrace);
		}
	}

	/**
	 * Judges by the form of the expression only: a string literal, a call to one of
	 * STRING_FUNCTIONS, or a concatenation or addition that itself has a string side. Columns and
	 * parameters never count, so name + name stays +.
	 */
	private static boolean isString(SqlExpr expr) {
		if (expr instanceof SqlCharExpr || expr instanceof SqlNCharExpr) {
			return true;
		}
		if (expr instanceof SqlMethodInvokeExpr) {
			return STRING_FUNCTIONS.contains(((SqlMethodInvokeExpr) expr).methodName.toUpperCase(Locale.ENGLISH));
		}
		return expr instanceof SqlBinaryOpExpr && (((SqlBinaryOpExpr) expr).operator == SqlBinaryOpExpr.Concat
				|| ((SqlBinaryOpExpr) expr).operator == SqlBinaryOpExpr.Add
						&& (isString(((SqlBinaryOpExpr) expr).left) || isString(((SqlBinaryOpExpr) expr).right)));
	}

	/**
	 * GETDATE() is NOW(); the date parts are MySQL's functions of the same name; DATEADD(date, seconds) and
	 * DATEADD(datepart, number, date) are DATE_ADD(date, INTERVAL number unit).
	 */
	@Override
	protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
		// The English locale keeps the upper-casing of names such as getdate the same under any
		// default locale.
		String name = expr.methodName.toUpperCase(Locale.ENGLISH);
		List<SqlExpr> params = expr.parameters;
		// Calls with an owner are left entirely to HANA's code.
		if (expr.owner != null) {
			super.formatMethodInvokeExpr(expr);
		} else if ("GETDATE".equals(name) && params.isEmpty()) {
			// Only the form without arguments is rewritten; GETDATE with arguments reaches the
			// final fallback.
			buffer.append("NOW()");
		} else if (DATE_PARTS.contains(name) && params.size() == 1) {
			// Only the one-argument form is rewritten, so MONTH(d) is written as MONTH(d) under
			// its KSQL name.
			buffer.append(name).append('(');
			formatExpr(params.get(0), false);
			buffer.append(')');
		} else if ("DATEADD".equals(name) && (params.size() == 2 || params.size() == 3)) {
			// Two arguments mean date and seconds; three mean datepart, number and date, so the
			// date is argument 0 or 2. DATEADD(MM, 2, d) gives DATE_ADD(d, INTERVAL 2 MONTH), and
			// DATEADD(d, 30) gives DATE_ADD(d, INTERVAL 30 SECOND).
			boolean seconds = params.size() == 2;
			buffer.append("DATE_ADD(");
			formatExpr(params.get(seconds ? 0 : 2), false);
			buffer.append(", INTERVAL ");
			formatExpr(params.get(1));
			buffer.append(' ').append(seconds ? "SECOND" : unit(params.get(0))).append(')');
		} else {
			super.formatMethodInvokeExpr(expr);
		}
	}

	/** The INTERVAL unit of a KSQL datepart, with the abbreviations that HANA's DATETIMEADD takes. */
	private static String unit(SqlExpr datepart) throws FormaterException {
		// Only a bare name counts as a datepart; a literal such as 'MM' gives an empty key and
		// ends in the exception.
		String part = datepart instanceof SqlIdentifierExpr ? ((SqlIdentifierExpr) datepart).value.toUpperCase(Locale.ENGLISH) : "";
		switch (part) {
		case "YEAR": case "YY": case "YYYY":
			return "YEAR";
		case "MONTH": case "MM": case "M":
			return "MONTH";
		case "DAY": case "DD": case "D":
			return "DAY";
		case "HOUR": case "HH":
			return "HOUR";
		case "MINUTE": case "MI": case "N":
			return "MINUTE";
		case "SECOND": case "SS": case "S":
			return "SECOND";
		// Any abbreviation not listed, such as WK or Q, is rejected rather than mapped.
		default:
			throw new FormaterException("illegal datepart.");
		}
	}
}
