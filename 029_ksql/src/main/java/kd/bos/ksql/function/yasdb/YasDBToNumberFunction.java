/*
 * Writes a one-argument numeric conversion, keeping TO_NUMBER but dropping it around a bare NULL.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * TO_NUMBER(x) becomes TO_NUMBER(x); a NULL literal stays NULL.
 */
public class YasDBToNumberFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Exactly one argument is required; any other count raises FormaterException before
		// anything is appended.
		if (expr.parameters.size() != 1) {
			throw new FormaterException("Function to_number only support one parameter,but now have " + expr.parameters.size() + ".");
		}
		StringBuilder buffer = formater.getBuffer();
		// Only a literal NULL takes this shortcut, so TO_NUMBER(NULL) gives NULL; an expression
		// whose value merely turns out null still gets TO_NUMBER.
		if (expr.parameters.get(0) instanceof SqlNullExpr) {
			buffer.append("NULL");
			return;
		}
		buffer.append("TO_NUMBER(");
		formater.formatExpr((SqlExpr) expr.parameters.get(0));
		buffer.append(")");
	}
}
