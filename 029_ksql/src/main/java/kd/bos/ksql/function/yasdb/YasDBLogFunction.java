/*
 * Chooses between two logarithm forms by the upper-cased method name. LOG(x) becomes the natural
 * log LN(x), and LOG10(x) becomes LOG(10, x), with the base first.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * LOG(LnNumber)
 * LOG10(LnNumber)
 */
public class YasDBLogFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {

    String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
    StringBuilder buffer = formater.getBuffer();

    // The name is matched before the arity is checked, so each form reports its own error message.
    if (methodNameI.compareTo("LOG") == 0) {
      if (expr.parameters.size() == 1) {
        buffer.append("LN(");
        formater.formatExpr((SqlExpr) expr.parameters.get(0));
        buffer.append(")");
      }
      else {
        throw new FormaterException("Function log only support one parameter");
      }
    }
    else if (methodNameI.compareTo("LOG10") == 0) {
      if (expr.parameters.size() == 1) {
        // Example: LOG10(100) is written as LOG(10,100), which evaluates to 2.
        buffer.append("LOG(10,");
        formater.formatExpr((SqlExpr) expr.parameters.get(0));
        buffer.append(")");
      }
      else {
        throw new FormaterException("Function log10 only support one parameter");
      }
    }
  }
}
