/*
 * Emits LTRIM and RTRIM unchanged and expands TRIM into nested LTRIM(RTRIM(x)). One shared arity
 * check comes first, and then the upper-cased method name picks the branch.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * LTRIM(character_expression) <--> LTRIM(character_expression) RTRIM(character_expression) <-->
 * RTRIM(character_expression) TRIM(character_expression) <--> LTRIM(RTRIM(character_expression))
 */
public class YasDBLtrimFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
    // A single check covers all three names, and it runs before anything is appended.
    if (expr.parameters.size() != 1) {
      throw new FormaterException("Function " + methodNameI + " only support one parameter, but now have " + expr.parameters.size() + ".");
    }
    
    StringBuilder buffer = formater.getBuffer();
    // Upper-casing with the English locale lets ltrim, Ltrim and LTRIM all match this branch.
    if (methodNameI.compareTo("LTRIM") == 0) {
      buffer.append("LTRIM(");
      formater.formatExpr((SqlExpr) expr.parameters.get(0));
      buffer.append(")");
    }
    else if (methodNameI.compareTo("RTRIM") == 0) {
      buffer.append("RTRIM(");
      formater.formatExpr((SqlExpr) expr.parameters.get(0));
      buffer.append(")");
    }
    else if (methodNameI.compareTo("TRIM") == 0) {
      // Nesting the two one-sided trims strips both ends; for example, TRIM(' a ') becomes
      // LTRIM(RTRIM(' a ')), which gives 'a'.
      buffer.append("LTRIM(RTRIM(");
      formater.formatExpr((SqlExpr) expr.parameters.get(0));
      buffer.append("))");
    }
  }
}
