/*
 * Emits LENGTH(arg) for both LEN and LENGTH calls, and requires exactly one argument.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBLenFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    if (expr.parameters.size() == 1) {
      StringBuilder buffer = formater.getBuffer();
      buffer.append("LENGTH(");
      // The argument is formatted straight into the shared buffer between LENGTH( and the closing
      // parenthesis.
      formater.formatExpr((SqlExpr) expr.parameters.get(0));
      buffer.append(")");
    }
    else {
      // Any other count throws before anything is written, and the message reports the actual
      // count.
      throw new FormaterException("Function len or length only support one parameter,but now have " + expr.parameters.size() + ".");
    }
  }
}
