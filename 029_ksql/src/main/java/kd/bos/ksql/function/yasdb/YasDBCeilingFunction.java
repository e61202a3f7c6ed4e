/*
 * Maps a one-argument ceiling call to the dialect's CEIL function, so CEILING(x) is written as
 * CEIL(x).
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCeilingFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("CEIL(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// Zero or multiple arguments throw before the buffer is touched.
			throw new FormaterException("only support one parameters");
		}

	}

}
