/*
 * Produces COS(argument) for a one-argument cos call, with the shared formatter writing the
 * argument.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCOSFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("COS(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// Any other argument count throws with a generic message that does not include the
			// count.
			throw new FormaterException("ERROR");
		}

	}

}
