/*
 * Translates a rounding call with two or three arguments into either ROUND or TRUNC. The third
 * argument only selects the function and is never emitted itself.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBRoundFunction implements KSQLFunction {

	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		if (x.parameters.size() == 2) {
			buffer.append("ROUND(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", ");
			formater.formatExpr((SqlExpr) x.parameters.get(1));
			buffer.append(")");
		} else if (x.parameters.size() == 3) {
			// 第3个参数为0，等同于只有2个参数，其余值等同于TRUNC
			SqlExpr thirdExpr = (SqlExpr) x.parameters.get(2);
			if (thirdExpr instanceof SqlIntExpr) {
				// Only an integer literal is accepted here because the function must be chosen
				// while translating. For example, ROUND(x, 2, 0) becomes ROUND(x, 2), while
				// ROUND(x, 2, 1) becomes TRUNC(x, 2).
				int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
				if (val == 0) {
					buffer.append("ROUND(");
					formater.formatExpr((SqlExpr) x.parameters.get(0));
					buffer.append(", ");
					formater.formatExpr((SqlExpr) x.parameters.get(1));
					buffer.append(")");
				} else {
					buffer.append("TRUNC(");
					formater.formatExpr((SqlExpr) x.parameters.get(0));
					buffer.append(", ");
					formater.formatExpr((SqlExpr) x.parameters.get(1));
					buffer.append(")");
				}
			}else{
				// A third argument that is a column or an expression is rejected, because its
				// value is not known at translation time.
				throw new FormaterException("ERROR");
			}
		} else {
			throw new FormaterException("Function round support two or three parameters.");
		}
	}
}
