/*
 * Writes the current time of day as text, TO_CHAR(SYSDATE,'HH24:MI:SS'), for a curtime call; the
 * result is a string rather than a date value, and any argument makes the call throw.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCurtimeFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 0) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("TO_CHAR(SYSDATE,'HH24:MI:SS')");
		} else {
			throw new FormaterException(
					"Function " + "curtime have no parameter,but now have " + expr.parameters.size() + ".");
		}
	}

}
