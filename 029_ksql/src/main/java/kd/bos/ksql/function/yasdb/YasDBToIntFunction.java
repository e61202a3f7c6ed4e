/*
 * Writes a one-argument integer conversion as a CAST, formatting the argument through the
 * formatter.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * TO_INT(x) and TO_INTEGER(x) cast to INTEGER.
 */
public class YasDBToIntFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Zero or several arguments fail the whole formatting pass, and the message names to_int
		// even for TO_INTEGER.
		if (expr.parameters.size() != 1) {
			throw new FormaterException("Function to_int only support one parameter,but now have " + expr.parameters.size() + ".");
		}
		StringBuilder buffer = formater.getBuffer();
		buffer.append("CAST(");
		formater.formatExpr((SqlExpr) expr.parameters.get(0));
		buffer.append(" AS INTEGER)");
	}
}
