/*
 * Writes CONCAT(first, second) for a concat call with exactly two arguments, formatting each one
 * through the shared formatter in its original order.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBConcatFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 2) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("CONCAT(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(", ");
			formater.formatExpr(expr.parameters.get(1));
			buffer.append(")");
		} else {

			// Fewer or more than two arguments throw, and the message gives the actual count.
			throw new FormaterException(
					"Function " + "concat only support two parameters,but now have " + expr.parameters.size() + ".");
		}
	}

}
