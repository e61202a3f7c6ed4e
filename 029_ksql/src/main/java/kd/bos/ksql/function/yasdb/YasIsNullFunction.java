/*
 * Writes a two-argument null fallback as NVL, formatting each argument through the formatter in
 * order.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * ISNULL(x, y) becomes NVL(x, y).
 */
public class YasIsNullFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Exactly two arguments are required; ISNULL(x) or ISNULL(x, y, z) fail before anything is
		// written.
		if (expr.parameters.size() != 2) {
			throw new FormaterException("Function isnull only support two parameters,but now have " + expr.parameters.size() + ".");
		}
		StringBuilder buffer = formater.getBuffer();
		buffer.append("NVL(");
		formater.formatExpr((SqlExpr) expr.parameters.get(0));
		// Argument order is kept: the first is the value tested, the second is the fallback.
		buffer.append(", ");
		formater.formatExpr((SqlExpr) expr.parameters.get(1));
		buffer.append(")");
	}
}
