/*
 * Emits SIGN around the single argument, formatted recursively into the shared buffer. Any other
 * argument count throws before anything is appended.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBSignFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		if (x.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();

			buffer.append("SIGN(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(")");
		} else {
			throw new FormaterException(
					"Function sign only support one parameter.");
		}

	}
}
