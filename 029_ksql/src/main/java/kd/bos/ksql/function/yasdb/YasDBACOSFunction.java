/*
 * Renders a one-argument ACOS call as ACOS(argument), with the formatter writing the argument
 * expression between the parentheses.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBACOSFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("ACOS(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// Zero, two or more arguments throw here instead of leaving partial text in the
			// buffer.
			throw new FormaterException("only support one parameters");
		}

	}

}
