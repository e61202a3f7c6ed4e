/*
 * Writes ASIN(argument) for a one-argument asin call, with the shared formatter writing the
 * argument.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBASINFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		if (expr.parameters.size() == 1) {
			buffer.append("ASIN(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// The buffer is fetched above, but nothing has been appended to it when this exception
			// is thrown for a wrong count.
			throw new FormaterException("Function " + "asin only support one parameter.");
		}

	}

}
