/*
 * Appends the literal PI() call and ignores the invocation's arguments, which are neither checked
 * nor formatted.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBPIFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater) {
		formater.getBuffer().append("PI()");
	}
}
