/*
 * Converts a single-argument to-date call into TO_DATE or TO_TIMESTAMP with a fixed format mask.
 * When the argument is a character literal, its text is inspected and may be padded so that it
 * fits the mask. Other arguments pass through with the default date-time mask.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBToDateFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		if (x.parameters.size() != 1) {
			throw new FormaterException(
					"Function todate only support one parameter,but now have "
							+ x.parameters.size() + ".");
		}
		// This is the default mask; the timestamp branch replaces it before it is appended at the
		// end.
		String format = "'YYYY-MM-DD HH24:MI:SS'";

		StringBuilder buffer = formater.getBuffer();
		if (x.parameters.get(0) instanceof SqlCharExpr) {
			SqlCharExpr dateTimeSqlExpr = (SqlCharExpr) x.parameters.get(0);
			// A dot after the first character marks fractional seconds, so the value is read as a
			// timestamp with a nine-digit fraction mask.
			if (dateTimeSqlExpr.text.indexOf(".") > 0) {
				buffer.append("TO_TIMESTAMP");
				buffer.append("(");
				format = "'YYYY-MM-DD HH24:MI:SS:FF9'";
				formater.formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
			} else if (dateTimeSqlExpr.text.indexOf(":") < 0) {
				buffer.append("TO_DATE");
				buffer.append("(");
				if (dateTimeSqlExpr.text.endsWith(" ")) {
					formater.formatExpr(
							new SqlCharExpr(dateTimeSqlExpr.text + "00:00:00"));
				} else {
					formater.formatExpr(
							new SqlCharExpr(dateTimeSqlExpr.text + " 00:00:00"));
				}
			} else {
				buffer.append("TO_DATE");
				buffer.append("(");
				formater.formatExpr(dateTimeSqlExpr);
			}
		} else {
			buffer.append("TO_DATE");
			buffer.append("(");
			// Non-literal arguments cannot be inspected, so they always use TO_DATE with the
			// default mask.
			formater.formatExpr((SqlExpr) x.parameters.get(0));
		}
		buffer.append(", ").append(format).append(")");
	}
}
