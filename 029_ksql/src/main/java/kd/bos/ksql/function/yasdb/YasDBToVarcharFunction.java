/*
 * Writes a string conversion as a CAST to VARCHAR and picks the length from the number of
 * arguments.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * TO_VARCHAR(x[, length]) and its N forms cast to VARCHAR.
 */
public class YasDBToVarcharFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		// Without a length, the target is VARCHAR(4000).
		if (expr.parameters.size() == 1) {
			buffer.append("CAST(");
			formater.formatExpr((SqlExpr) expr.parameters.get(0));
			buffer.append(" AS VARCHAR(4000))");
		} else if (expr.parameters.size() == 2) {
			buffer.append("CAST(");
			formater.formatExpr((SqlExpr) expr.parameters.get(0));
			buffer.append(" AS VARCHAR(");
			// The length argument is appended directly rather than through formatExpr, so
			// TO_VARCHAR(name, 50) gives CAST(name AS VARCHAR(50)) when the argument's text is 50.
			// Three or more arguments fall to the exception below.
			buffer.append(expr.parameters.get(1));
			buffer.append("))");
		} else {
			throw new FormaterException("Function to_varchar support one or two parameters,but now have " + expr.parameters.size() + ".");
		}
	}
}
