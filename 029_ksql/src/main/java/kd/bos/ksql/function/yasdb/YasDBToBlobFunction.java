package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBToBlobFunction implements KSQLFunction {
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater) throws FormaterException {
		// A NULL literal argument is emitted as NULL, any other argument as itself. Any argument
		// count other than one is rejected.
		if (x.parameters.size() == 1) {
			if (x.parameters.get(0) instanceof SqlNullExpr) {
				formater.getBuffer().append("NULL");
			} else {
				formater.formatExpr(x.parameters.get(0));
			}
		} else { 
			throw new FormaterException("Function toblob only support one paratemter,but now have " + x.parameters.size() + ".");
		}
	} 
}
