/*
 * Builds a TO_CHAR call in the formatter's shared buffer. The single argument is formatted
 * recursively between the opening text and a format mask that is chosen by the method name.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * Renders DAYNAME and MONTHNAME as TO_CHAR with a DAY or MONTH format mask, and accepts exactly one
 * argument.
 */
public class YasDBNameFunction implements KSQLFunction {
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater) throws FormaterException {
		
		// Upper-casing with the English locale keeps the name comparisons below independent of the
		// JVM default locale.
		String methodNameI = x.methodName.toUpperCase(Locale.ENGLISH);

		StringBuilder buffer = formater.getBuffer();
		// The count is checked before anything is appended, so a rejected call leaves the buffer
		// unchanged.
		if (x.parameters.size() != 1) {
			throw new FormaterException("Function "+methodNameI+" only support one parameter,but now have " 
							+ x.parameters.size() + ".");
		}
		buffer.append("TO_CHAR(");
		formater.formatExpr((SqlExpr) x.parameters.get(0));
		buffer.append(", '");
		if (methodNameI.compareTo("DAYNAME") == 0) {
			buffer.append("DAY')");
		} else if (methodNameI.compareTo("MONTHNAME") == 0) {
			buffer.append("MONTH')");
		}

	}
}
