/*
 * Translates a one-argument ATAN call into ATAN(argument), with the shared formatter writing the
 * argument between the parentheses.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBATANFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("ATAN(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// Zero or several arguments are rejected before anything is appended to the buffer.
			throw new FormaterException("only support one parameters");
		}

	}

}
