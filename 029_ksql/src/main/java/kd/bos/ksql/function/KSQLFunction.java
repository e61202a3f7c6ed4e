/*
 * A callback that appends one translated call to the formatter's buffer and writes its arguments
 * through the same formatter.
 */
package kd.bos.ksql.function;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;

/**
 * Writes one KSQL function call in a target database's SQL.
 */
public interface KSQLFunction {
	void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException;
}
