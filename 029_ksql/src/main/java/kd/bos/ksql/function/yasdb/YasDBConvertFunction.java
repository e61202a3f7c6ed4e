/*
 * Translates CONVERT(type, value) by reading the type name from the first argument, which must be
 * a plain identifier. A DATETIME target becomes TO_DATE with a fixed 'YYYY-MM-DD HH24:MI:SS'
 * pattern, and the four character types become TO_CHAR of the value.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBConvertFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
		if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
			StringBuilder buffer = formater.getBuffer();
			SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
			// Type names compare case-insensitively, so convert(datetime, x) becomes TO_DATE(x,
			// 'YYYY-MM-DD HH24:MI:SS').
			if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
				buffer.append("TO_DATE(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
			} else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
					|| identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
					|| identExpr.value.compareToIgnoreCase("CHAR") == 0
					|| identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
				buffer.append("TO_CHAR(");
				formater.formatExpr(expr.parameters.get(1));
				buffer.append(")");
			} else {
				// Any other identifier, such as INT, is rejected with the type name in the
				// message.
				throw new FormaterException("unexpect expression:" + identExpr.value);
			}
			return;
		} else {
			// A first argument of any other expression kind is rejected here.
			throw new FormaterException("unexpect parameter:" + expr.parameters.get(0));
		}
	}

}
