/*
 * Translates a one-argument ABS call into the target dialect's ABS(...), with the shared formatter
 * writing the argument between the opening and closing text.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBABSFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 1) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("ABS(");
			formater.formatExpr(expr.parameters.get(0));
			buffer.append(")");
		} else {
			// Any other argument count, including zero, is rejected before anything is appended.
			throw new FormaterException("only support one parameters");
		}

	}

}
