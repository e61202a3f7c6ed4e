/*
 * Translates charindex into INSTR and swaps the first two arguments, because charindex takes the
 * text to find first while INSTR takes the text to search in first. An optional third argument
 * keeps its position as INSTR's third argument.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCharIndexFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		if (expr.parameters.size() == 2) {
			buffer.append("INSTR(");
			// For example, CHARINDEX('b', col) becomes INSTR(col, 'b').
			formater.formatExpr(expr.parameters.get(1));
			buffer.append(", ");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else if (expr.parameters.size() == 3) {
			buffer.append("INSTR(");
			formater.formatExpr(expr.parameters.get(1));
			buffer.append(", ");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(", ");
			// The start position stays last, so CHARINDEX('b', col, 5) becomes INSTR(col, 'b', 5).
			formater.formatExpr(expr.parameters.get(2));
			buffer.append(")");
		} else {
			throw new FormaterException("Function " + "charindex support two or three parameters,but now have "
					+ expr.parameters.size() + ".");
		}
	}

}
