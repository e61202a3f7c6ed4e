/*
 * The entry point of translation. translate picks a formatter for the database code, parses the
 * KSQL text into a statement list, can strip the comments before statements, hands the formatter
 * the options and context, and then formats. Both parse errors and format failures, including
 * runtime exceptions, reach the caller as SqlTranslateException, with the KSQL text in the
 * message. The formatter is created before parsing because its class decides whether names keep
 * their case.
 */
package kd.bos.ksql;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.DB2AS400SQLFormater;
import kd.bos.ksql.formater.DB2SQLFormater;
import kd.bos.ksql.formater.DMSQLFormater;
import kd.bos.ksql.formater.DerbySQLFormater;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.GSSQLFormater;
import kd.bos.ksql.formater.GaussDBSQLFormater;
import kd.bos.ksql.formater.GbaseFormater;
import kd.bos.ksql.formater.HANASQLFormater;
import kd.bos.ksql.formater.KingBaseSQLFormater;
import kd.bos.ksql.formater.MSTransactSQLFormater;
import kd.bos.ksql.formater.MySQLFormater;
import kd.bos.ksql.formater.OceanBaseForOracleSQLFormater;
import kd.bos.ksql.formater.Oracle9SQLFormater;
import kd.bos.ksql.formater.PostgresSQLFormater;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.formater.VastbaseFormater;
import kd.bos.ksql.formater.YasDBSQLFormater;
import kd.bos.ksql.parser.SqlStmtParser;

/**
 * Translates KSQL text into the SQL of a database type: parse into statements, then format with that database's formatter.
 */
public final class TransUtil {
	private TransUtil() {
	}

	public static String translate(String ksql, int dbType) throws SqlTranslateException {
		// Uses fresh options and a fresh context and keeps the comments.
		return translate(ksql, dbType, new FormatOptions(), new FormaterContext(), false);
	}

	/**
	 * removeComments drops the comments written before statements; otherwise they are written
	 * ahead of each statement, so markers such as /*ignore*&#47; survive.
	 */
	public static String translate(String ksql, int dbType, FormatOptions options, FormaterContext context,
			boolean removeComments) throws SqlTranslateException {
		// Created first, so an unknown code fails here before any parsing, and the formatter's
		// class picks the parse mode.
		SQLFormater formater = createFormater(dbType);
		// MySQL's table names are case-sensitive: its formatter writes them as the text spells them
		List<SqlStmt> stmts = parse(ksql, formater instanceof MySQLFormater);
		// Clearing works on each parsed statement's comment list, not on the text.
		if (removeComments) {
			for (SqlStmt stmt : stmts) {
				stmt.getComments().clear();
			}
		}
		// Null options or a null context skip the setter rather than passing null.
		if (options != null) {
			formater.setOptions(options);
		}
		if (context != null) {
			formater.setFormaterContext(context);
		}
		try {
			return formater.format(stmts);
		} catch (FormaterException | RuntimeException e) {
			throw new SqlTranslateException("format ksql for database type " + dbType + " failed: " + e.getMessage()
					+ "\nksql: " + ksql, e);
		}
	}

	/**
	 * The public parse never keeps name case, whatever the target database.
	 */
	public static List<SqlStmt> parse(String ksql) throws SqlTranslateException {
		return parse(ksql, false);
	}

	private static List<SqlStmt> parse(String ksql, boolean keepNameCase) throws SqlTranslateException {
		try {
			List<SqlStmt> stmts = new ArrayList<>();
			// stmtList fills the list passed in rather than returning one.
			new SqlStmtParser(ksql, keepNameCase).stmtList(stmts, null);
			return stmts;
		} catch (ParserException e) {
			// Only ParserException is wrapped; other exceptions from the parser propagate
			// unchanged.
			throw new SqlTranslateException("parse ksql failed: " + e.getMessage() + "\nksql: " + ksql, e);
		}
	}

	/** The formatter of a database type (codes of kd.bos.db.DBType; 1 and 9 are DB2 and DB2 for AS/400). */
	public static SQLFormater createFormater(int dbType) throws SqlTranslateException {
		switch (dbType) {
		case 1:
			return new DB2SQLFormater();
		case 2:
			return new Oracle9SQLFormater();
		case 3:
			return new MSTransactSQLFormater();
		case 5:
			return new PostgresSQLFormater();
		case 6:
		case 17:
		case 19:
			// the MySQL family: MySQL, TDSQL, TiDB
			return new MySQLFormater();
		case 9:
			return new DB2AS400SQLFormater();
		case 10:
			return new DerbySQLFormater(null);
		case 11:
			return new DMSQLFormater();
		case 12:
		case 13:
			return new GSSQLFormater();
		case 14:
			return new GaussDBSQLFormater();
		case 15:
			return new KingBaseSQLFormater();
		case 16:
			return new VastbaseFormater();
		case 18:
			return new GbaseFormater();
		case 20:
			return new YasDBSQLFormater() {
			};
		case 21:
			return new OceanBaseForOracleSQLFormater();
		case 101:
			return new HANASQLFormater();
		// Any other code, such as 4 or 7, throws here instead of falling back, with a null cause.
		default:
			throw new SqlTranslateException("no KSQL formatter for database type " + dbType, null);
		}
	}
}
