/*
 * Translates a type name given as a character literal into the native type name and writes it back
 * as a character literal. Any argument count other than one is rejected.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBNativeTypeFunction implements KSQLFunction {
	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		if (x.parameters.size() == 1) {
			// The cast assumes the single argument is a character literal, and its raw text is the
			// type name to translate.
			SqlCharExpr expr = (SqlCharExpr) x.parameters.get(0);
			String type = expr.text;

			type = DataType.getDataType(2).nativeType(type);

			// Wrapping the result in a new SqlCharExpr leaves quoting to the formatter.
			formater.formatExpr(new SqlCharExpr(type));
		} else {
			throw new FormaterException(
					"Function NATIVE_TYPE only support one parameter,but now have "
							+ x.parameters.size() + ".");
		}
	}

}
