/*
 * Emits POWER(base, exponent) by formatting both arguments in order into the shared buffer. Any
 * count other than two throws before anything is appended.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBPowerFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		if (x.parameters.size() == 2) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("POWER(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", ");
			// Exponent is the second argument; the order must match the source call.
			formater.formatExpr((SqlExpr) x.parameters.get(1));
			buffer.append(")");
		} else {
			throw new FormaterException(
					"Function power only support two parameters.");
		}
	}
}
