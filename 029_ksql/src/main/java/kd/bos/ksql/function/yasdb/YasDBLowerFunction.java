/*
 * Passes LOWER and LCASE through as LOWER(arg), with exactly one argument required.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * 场景：查询时忽略大小写 LOWER(name) = LOWER('Abc') <--> lower(name) = lower('Abc')
 */

public class YasDBLowerFunction implements KSQLFunction {

  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    // The check comes before getBuffer, so a wrong count leaves the buffer untouched.
    if (expr.parameters.size() == 1) {
      StringBuilder buffer = formater.getBuffer();
      buffer.append("LOWER(");
      formater.formatExpr((SqlExpr) expr.parameters.get(0));
      buffer.append(")");
    }
    else {
      // The message reports the actual number of arguments received.
      throw new FormaterException("Function lower or lcase only support one parameter,but now have " + expr.parameters.size() + ".");
    }
  }
}
