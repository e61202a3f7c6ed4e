/*
 * Maps LEFT, RIGHT and SUBSTRING calls onto SUBSTR, choosing the branch by the upper-cased method
 * name and checking the argument count inside each branch. Arguments are formatted recursively,
 * some of them more than once. The SUBSTRING branch may rewrite the caller's parameter list before
 * formatting it.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBSubstrFunction implements KSQLFunction {

	@Override
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		
		String methodNameI = x.methodName.toUpperCase(Locale.ENGLISH);

		StringBuilder buffer = formater.getBuffer();

		// LEFT(s, n) becomes SUBSTR(s, 1, n).
		if (methodNameI.compareTo("LEFT") == 0) {
			if (x.parameters.size() == 2) {
				buffer.append("SUBSTR(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", 1, ");
				formater.formatExpr((SqlExpr) x.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException(
						"unexcept parameters size: " + x.parameters.size());
			}
		} else if (methodNameI.compareTo("RIGHT") == 0) {
			if (x.parameters.size() == 2) {
				// RIGHT(s, n) becomes SUBSTR with a negative start position that is capped at the
				// string length. For LENGTH(s) = 6, n = 2 gives start -2, while n = 10 falls to
				// the ELSE branch and gives start -6. The string expression is formatted three
				// times and n twice.
				buffer.append("SUBSTR(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", CASE WHEN LENGTH(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(") >= ");
				formater.formatExpr((SqlExpr) x.parameters.get(1));
				buffer.append(" THEN ");
				formater.formatExpr((SqlExpr) x.parameters.get(1));
				buffer.append(" * -1 ELSE LENGTH(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(") * -1 END, ");
				formater.formatExpr((SqlExpr) x.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException(
						"unexcept parameters size: " + x.parameters.size());
			}
		} else if (methodNameI.compareTo("SUBSTRING") == 0) {
			if (x.parameters.size() == 3) {
				buffer.append("SUBSTR(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", ");
				
				//position为0时转成1处理，小于0时报错
				if (x.parameters.get(1) instanceof SqlIntExpr) {
					int startIndex = ((SqlIntExpr) x.parameters.get(1)).value;
					if (startIndex < 1) {
						if (startIndex == 0) {
							// 下标为0的情况转为1
							x.parameters.set(1, new SqlIntExpr(1));
						}
						if (startIndex < 0) {
							throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
						}
					}
				}
				// Formatting happens after the possible replacement, so a literal 0 is written as
				// 1.
				formater.formatExpr((SqlExpr) x.parameters.get(1));
				buffer.append(", ");
				formater.formatExpr((SqlExpr) x.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException(
						"Function SUBSTRING only support three parameters,but now have " + x.parameters.size() + ".");
			}
		}

	}
}
