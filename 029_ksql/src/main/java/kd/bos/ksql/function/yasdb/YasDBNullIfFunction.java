/*
 * Rewrites a two-argument null-if as DECODE(a, b, NULL, a). The result is NULL when the two values
 * match and the first value otherwise.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBNullIfFunction implements KSQLFunction {
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		StringBuilder buffer = formater.getBuffer();

		buffer.append("DECODE(");
		// The argument count is not checked; arguments after the second are ignored.
		formater.formatExpr((SqlExpr) x.parameters.get(0));
		buffer.append(", ");
		formater.formatExpr((SqlExpr) x.parameters.get(1));
		buffer.append(", NULL, ");
		// The first argument is formatted a second time, so its SQL text appears twice in the
		// output.
		formater.formatExpr((SqlExpr) x.parameters.get(0));
		buffer.append(")");

	}
}
