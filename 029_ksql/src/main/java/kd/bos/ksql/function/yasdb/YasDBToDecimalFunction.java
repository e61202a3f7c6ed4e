/*
 * Translates a to-decimal call into a CAST to NUMBER, with an optional precision and scale. A bare
 * NULL literal is emitted without a cast. Only one or three arguments are accepted.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBToDecimalFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		if (x.parameters.size() == 1) {
			// A NULL literal is written as bare NULL rather than as a cast.
			if (x.parameters.get(0) instanceof SqlNullExpr) {
				buffer.append("NULL");
			} else {
				buffer.append("CAST(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(" AS NUMBER)");
			}
		} else if (x.parameters.size() == 3) {
			buffer.append("CAST(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(" AS NUMBER(");
			// Precision and scale are appended through their toString rather than through the
			// formatter, so they are not checked to be integer literals.
			buffer.append(x.parameters.get(1));
			buffer.append(", ");
			buffer.append(x.parameters.get(2));
			buffer.append("))");
		} else {
			// Two arguments also end here; a precision without a scale is not accepted.
			throw new FormaterException(
					"Function to_decimal support one or three parameters,but now have"
					+ x.parameters.size() + ".");
		}
	}
}
