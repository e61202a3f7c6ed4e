/*
 * Renames a one-argument char call to CHR, so CHAR(x) is written as CHR(x), with the argument
 * formatted through the shared formatter.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCharFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("CHR(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// The message includes the actual argument count for calls with zero or several
			// arguments.
			throw new FormaterException(
					"Functon " + "char only support one parameter,but now have " + expr.parameters.size() + ".");
		}
	}

}
