/*
 * Writes UPPER and UCASE as UPPER around one formatted argument.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * UPPER(str) and UCASE(str) become UPPER(str).
 */
public class YasDBUpperFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Any other argument count fails before the buffer is touched, so no partial UPPER( text
		// is left behind.
		if (expr.parameters.size() != 1) {
			throw new FormaterException("Function upper or ucase only support one parameter,but now have " + expr.parameters.size() + ".");
		}
		StringBuilder buffer = formater.getBuffer();
		buffer.append("UPPER(");
		formater.formatExpr((SqlExpr) expr.parameters.get(0));
		buffer.append(")");
	}
}
