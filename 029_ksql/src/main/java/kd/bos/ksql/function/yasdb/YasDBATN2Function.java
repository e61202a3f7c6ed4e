/*
 * Converts a two-argument ATN2 call into ATAN2(first, second), keeping the argument order and
 * separating the two formatted expressions with a comma and space.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBATN2Function implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		// Exactly two arguments are required, so ATN2(y, x) becomes ATAN2(y, x), while one or
		// three arguments throw.
		if (expr.parameters.size() == 2) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("ATAN2(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(", ");
			formater.formatExpr(expr.parameters.get(1));
			buffer.append(")");
		} else {
			throw new FormaterException("only support two parameters");
		}

	}

}
