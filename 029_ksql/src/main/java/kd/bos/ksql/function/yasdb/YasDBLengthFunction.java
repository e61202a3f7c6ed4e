/*
 * Implements the KSQLFunction callback with an execute body that appends nothing to the formater's
 * buffer.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBLengthFunction implements KSQLFunction {

  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) {
  }
}
