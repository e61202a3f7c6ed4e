/*
 * Emits a three-argument REPLACE with the arguments in their original order, each formatted
 * recursively between fixed separators. Any other count throws before the buffer is touched.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBReplaceFunction implements KSQLFunction {
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater) throws FormaterException {
		// The count check comes first, so a rejected call appends nothing.
		if (x.parameters.size() == 3) {
			StringBuilder buffer = formater.getBuffer();
			buffer.append("REPLACE(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", ");
			formater.formatExpr((SqlExpr) x.parameters.get(1));
			buffer.append(", ");
			formater.formatExpr((SqlExpr) x.parameters.get(2));
			buffer.append(")");
		} else {
			throw new FormaterException("Function REPLACE only support three parameters,but now have " + x.parameters.size() + ".");
		}
	}
}
