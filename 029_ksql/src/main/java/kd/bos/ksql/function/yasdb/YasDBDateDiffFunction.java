/*
 * Translates datediff into TIMESTAMPDIFF(unit, start , end). With two arguments the difference is
 * measured in seconds. With three, the leading identifier datepart is upper-cased and mapped to
 * one of six unit keywords, and the other two arguments follow it in their original order.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBDateDiffFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		// Two-argument DATEDIFF(a, b) becomes TIMESTAMPDIFF(SECOND,a , b) followed by a space.
		if (expr.parameters.size() == 2) {
			buffer.append("TIMESTAMPDIFF(SECOND,");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(" , ");
			formater.formatExpr(expr.parameters.get(1));
			buffer.append(") ");
		}
		else{
			if (expr.parameters.size() == 3) {
				SqlExpr datepartExpr = expr.parameters.get(0);
				if (datepartExpr instanceof SqlIdentifierExpr) {
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					// A null or empty datepart is rejected before the upper-casing, which would
					// throw on null.
					if (datepart == null || datepart.length() == 0) {
						throw new FormaterException("Function " + "datediff" + " loss datepart");
					}
					datepart = datepart.toUpperCase(Locale.ENGLISH);
					// The unit keyword chosen below is appended together with its trailing comma,
					// right after this opening text.
					buffer.append("TIMESTAMPDIFF(");
					// The aliases are the same as in the DATEADD translation: YY or YYYY for
					// years, MM or M for months, DD or D for days, HH for hours, MI or N for
					// minutes, and SS or S for seconds.
					if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
						buffer.append("YEAR,");
					} else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
						buffer.append("MONTH,");
					} else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
						buffer.append("DAY,");
					} else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
						buffer.append("HOUR,");
					} else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
						buffer.append("MINUTE,");
					} else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
						buffer.append("SECOND,");
					} else {
						throw new FormaterException(
								"Function " + "datediff" + " not support datepart:" + datepart);
					}
				} else {
					throw new FormaterException(
							"Function " + "datediff" + " not support datepart:" + datepartExpr.toString());
				}
		
				// After the unit, arguments 1 and 2 are the start and the end, so DATEDIFF(mm, d1,
				// d2) becomes TIMESTAMPDIFF(MONTH,d1 , d2).
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(" , ");
				formater.formatExpr(expr.parameters.get(2));
				buffer.append(") ");
			} else {
				// Zero, one, four or more arguments throw, with the count in the message.
				throw new FormaterException("Function " + "datediff" + " support two or three parameters,but now have "
						+ expr.parameters.size() + ".");
			}
		}
	}
}
