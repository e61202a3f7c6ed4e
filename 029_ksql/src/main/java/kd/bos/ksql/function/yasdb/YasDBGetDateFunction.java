/*
 * Renders the current-time functions as the bare keyword SYSDATE, with no parentheses, and rejects
 * any call that passes arguments.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBGetDateFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    // Only an empty argument list is accepted.
    if(expr.parameters.size() == 0) {
      formater.getBuffer().append("SYSDATE");
    }
    else {
      throw new FormaterException("Function getdate or now have no parameters,but now have" + expr.parameters.size() + ".");
    }
  }
}
