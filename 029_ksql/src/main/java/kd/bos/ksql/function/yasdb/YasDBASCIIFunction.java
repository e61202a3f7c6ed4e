/*
 * Emits ASCII(argument) for an ascii call with exactly one argument, formatting that argument
 * through the shared formatter.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBASCIIFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("ASCII(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// The message reports the actual count, so a call with three arguments ends with "but
			// now have 3."
			throw new FormaterException(
					"Function " + "ascii only support one parameter,but now have " + expr.parameters.size() + ".");
		}
	}
}
