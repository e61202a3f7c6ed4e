/*
 * Translates DATEADD and DATETIMEADD calls into date arithmetic for the target dialect. The
 * upper-cased method name selects the branch: two-argument DATEADD adds a count of seconds to a
 * date, and the three-argument form of either name goes to dateAdd. That method emits ADD_MONTHS
 * for years and months and adds fractions of a day for days and smaller units. Any other method
 * name writes nothing.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBDateAddFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
		StringBuilder buffer = formater.getBuffer();
		// Two-argument DATEADD(date, seconds) is written as (date + seconds/60/60/24); for
		// example, 3600 seconds becomes 3600/60/60/24, which is one twenty-fourth of a day.
		if (methodNameI.compareTo("DATEADD") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("(");
				formater.formatExpr(expr.parameters.get(0));
				buffer.append(" + ");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append("/60/60/24)");
			} else if (expr.parameters.size() == 3) {
				dateAdd(expr, formater, methodNameI);
			} else {
				throw new FormaterException("Function " + methodNameI
						+ " only support two or three parameters,but now have " + expr.parameters.size() + ".");
			}
		} else if (methodNameI.compareTo("DATETIMEADD") == 0) {
			// DATETIMEADD accepts only the three-argument (datepart, number, date) form.
			if (expr.parameters.size() == 3) {
				dateAdd(expr, formater, methodNameI);
			} else {
				throw new FormaterException("Function " + "DATEADD"
						+ " only support two or three parameters,but now have " + expr.parameters.size() + ".");
			}
		}
	}

	/**
	 * Writes the date plus the given number of dateparts: (datepart, number, date).
	 */
	private void dateAdd(SqlMethodInvokeExpr expr, SQLFormater formater, String functionName) throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		// 第一参数
		SqlExpr datepartExpr = expr.parameters.get(0);
		// The datepart must be an identifier such as yy or MI; other expression kinds fall to the
		// final else.
		if (datepartExpr instanceof SqlIdentifierExpr) {
			String datepart = ((SqlIdentifierExpr) datepartExpr).value;
			// A null or empty value is rejected before the upper-casing below, which would throw
			// on null.
			if (datepart == null || datepart.length() == 0) {
				throw new FormaterException("illegal datepart.");
			}
			// Locale.ENGLISH keeps alias matching independent of the default locale's case rules.
			datepart = datepart.toUpperCase(Locale.ENGLISH);
			if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
				// Years are converted to months for ADD_MONTHS, so DATEADD(yy, 2, d) becomes
				// ADD_MONTHS(d, TRUNC(2) * 12), which is 24 months.
				buffer.append("ADD_MONTHS(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(", TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(") * 12)");
			} else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
				buffer.append("ADD_MONTHS(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(", TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(" ))");
			} else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
				// Days are added directly to the date value, and TRUNC drops any fractional count,
				// so a count of 1.5 adds one day.
				buffer.append("(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(" + TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append("))");
			} else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
				// Hours, minutes and seconds become fractions of a day: 6 hours adds TRUNC(6) / 24
				// = 0.25 day, and 90 minutes adds 90 / 24 / 60 = 0.0625 day.
				buffer.append("(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(" + TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(") / 24)");
			} else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
				buffer.append("(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(" + TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(") / 24 / 60)");
			} else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
				buffer.append("(");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(" + TRUNC(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(") / 24 / 60 / 60)");
			} else {
				// Dateparts outside these aliases, such as WEEK, throw with the upper-cased name
				// in the message.
				throw new FormaterException("Function " + functionName + " not support datepart:" + datepart);
			}
		} else {
			throw new FormaterException("Function " + functionName + " not support datepart:" + datepartExpr.toString());
		}
	}
}
