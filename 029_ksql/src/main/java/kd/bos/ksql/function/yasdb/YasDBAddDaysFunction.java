/*
 * Turns six related call names, ADD_DAYS through ADD_YEARS, into DATE_ADD(date,INTERVAL n UNIT),
 * taking the unit keyword from the upper-cased call name. Both arguments are formatted through the
 * shared formatter before the unit keyword and closing parenthesis are appended.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBAddDaysFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Upper-casing with Locale.ENGLISH makes the name comparisons independent of the default
		// locale's case rules.
		String upperMethodName = expr.methodName.toUpperCase(Locale.ENGLISH);
		if (expr.parameters.size() == 2) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("DATE_ADD(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(",INTERVAL ");
			formater.formatExpr(expr.parameters.get(1));
			// For example, ADD_HOURS(d, 3) yields DATE_ADD(d,INTERVAL 3 HOUR) followed by a space.
			if (upperMethodName.compareTo("ADD_DAYS") == 0) {
				buffer.append(" DAY) ");
			} else if (upperMethodName.compareTo("ADD_HOURS") == 0) {
				buffer.append(" HOUR) ");
			} else if (upperMethodName.compareTo("ADD_MINUTES") == 0) {
				buffer.append(" MINUTE) ");
			} else if (upperMethodName.compareTo("ADD_SECONDS") == 0) {
				buffer.append(" SECOND) ");
			} else if (upperMethodName.compareTo("ADD_MONTHS") == 0) {
				buffer.append(" MONTH) ");
			} else if (upperMethodName.compareTo("ADD_YEARS") == 0) {
				buffer.append(" YEAR) ");
			}
		} else {
			throw new FormaterException("Function " + upperMethodName + " only support two parameters,but now have "
					+ expr.parameters.size() + ".");
		}
	}
}
