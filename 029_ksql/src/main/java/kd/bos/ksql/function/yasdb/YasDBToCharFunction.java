/*
 * Translates a to-char call into TO_CHAR, picking the output shape from the argument count and the
 * type or text of the arguments. A NULL literal stays NULL. A double literal gets a numeric mask
 * built from its own digits. Three fixed date formats are re-emitted. A NUMBER form takes either a
 * mask or a count of decimal places. Every other shape throws.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBToCharFunction implements KSQLFunction {
	public void execute(SqlMethodInvokeExpr x, SQLFormater formater)
			throws FormaterException {
		StringBuilder buffer = formater.getBuffer();
		if (x.parameters.size() == 1) {
			if (x.parameters.get(0) instanceof SqlNullExpr) {
				buffer.append("NULL");
				return;
			} else {
				buffer.append("TO_CHAR(");
				// The mask mirrors the literal: one 9 per integer digit except the last, then 0D,
				// then one 9 per fraction digit. For "123.45", length 6 and dotIndex 3 give
				// '990D99'. Text without a dot gives dotIndex -1, so the mask becomes 0D followed
				// by one 9 per character.
				if (x.parameters.get(0) instanceof SqlDoubleExpr) {
					String text = ((SqlDoubleExpr) x.parameters.get(0)).text;
					int length = text.length();
					int dotIndex = text.indexOf('.');

					// The literal text is appended raw rather than passed through the formatter.
					buffer.append(text);
					buffer.append(", '");
					for (int i = 1; i < dotIndex; i++) {
						buffer.append("9");
					}
					buffer.append("0D");
					for (int i = 0; i < length - dotIndex - 1; i++) {
						buffer.append("9");
					}
					buffer.append("'");
				} else {
					formater.formatExpr((SqlExpr) x.parameters.get(0));
				}
				buffer.append(")");
				return;
			}
		} else if (x.parameters.size() == 2
				&& x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
			buffer.append("TO_CHAR(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", 'YYYY-MM-DD')");
			return;
		} else if (x.parameters.size() == 2 && x.parameters.get(1)
				.toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
			buffer.append("TO_CHAR(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
			return;
		} else if (x.parameters.size() == 2 && x.parameters.get(1)
				.toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9")) {
			buffer.append("TO_CHAR(");
			formater.formatExpr((SqlExpr) x.parameters.get(0));
			buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
			return;
		} else if (x.parameters.size() == 3
				&& x.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
			if (x.parameters.get(2) instanceof SqlCharExpr) { // 字符串参数直接作为格式
				buffer.append("TO_CHAR(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", ");
				formater.formatExpr((SqlExpr) x.parameters.get(2));
				buffer.append(")");
				return;
			} else if (x.parameters.get(2) instanceof SqlIntExpr) {
				// 整数参数为小数位数，按位数生成格式化字符串
				buffer.append("Trim(");
				buffer.append("TO_CHAR(");
				formater.formatExpr((SqlExpr) x.parameters.get(0));
				buffer.append(", '999999999999999999999999999990D");
				
				// For example, precision 2 yields a mask ending in 0D99, and a precision of 0 or
				// less leaves nothing after D.
				int precision = ((SqlIntExpr) x.parameters.get(2)).value;
				for(int i=0;i<precision;i++){
					buffer.append("9");
				}
				buffer.append("'))");
				return;
			}else{
				throw new FormaterException(
						"unexcept parameters size: " + x.parameters.size());
			}
		} else {
			// Reached for a two-argument call with an unrecognized format and for argument counts
			// other than one, two or three.
			throw new FormaterException("unexpect expression: '" + x + "'");
		}
	}

}
