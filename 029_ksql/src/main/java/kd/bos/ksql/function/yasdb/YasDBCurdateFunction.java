/*
 * Emits today's date at midnight by formatting SYSDATE as a 'YYYY-MM-DD' string and parsing it
 * back with TO_DATE, which drops the time of day; a call with any arguments throws.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBCurdateFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.size() == 0) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("TO_DATE(TO_CHAR(SYSDATE, 'YYYY-MM-DD'), 'YYYY-MM-DD')");
		} else {
			throw new FormaterException(
					"Function " + "curdate have no parameter,but now have " + expr.parameters.size() + ".");
		}
	}

}
