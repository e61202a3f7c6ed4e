/*
 * Turns single-argument date-part calls into TO_NUMBER(TO_CHAR(arg, mask)), so the result is
 * numeric rather than the text DATENAME returns. The mask is chosen by comparing the upper-cased
 * method name against each supported name in turn.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * dayofyear,dayofweek,dayofmonth,minute,month,hour,year,week,second,quarter
 */
public class YasDBDayOfFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {

    String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

    // Arity is checked before the buffer is touched, so a wrong count leaves no partial SQL
    // behind.
    if (expr.parameters.size() != 1) {
      throw new FormaterException("Function " + methodNameI + " only support one parameter,but now have " + expr.parameters.size() + ".");
    }
    StringBuilder buffer = formater.getBuffer();

    // The prefix and the argument are written before the mask is chosen, and each branch then
    // supplies the mask and both closing parentheses.
    buffer.append("TO_NUMBER(TO_CHAR(");
    formater.formatExpr((SqlExpr) expr.parameters.get(0));
    buffer.append(", '");

    if (methodNameI.compareTo("DAYOFMONTH") == 0) {
      buffer.append("DD'))");
    }
    else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
      buffer.append("D'))");
    }
    else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
      buffer.append("DDD'))");
    }
    else if (methodNameI.compareTo("HOUR") == 0) {
      buffer.append("HH24'))");
    }
    else if (methodNameI.compareTo("MINUTE") == 0) {
      buffer.append("MI'))");
    }
    else if (methodNameI.compareTo("MONTH") == 0) {
      buffer.append("MM'))");
    }
    else if (methodNameI.compareTo("SECOND") == 0) {
      buffer.append("SS'))");
    }
    else if (methodNameI.compareTo("WEEK") == 0) {
      // WEEK uses the WW mask here, not the IW mask that DATENAME uses.
      buffer.append("WW'))");
    }
    else if (methodNameI.compareTo("YEAR") == 0) {
      // Example: YEAR(col) becomes TO_NUMBER(TO_CHAR(col, 'YYYY')).
      buffer.append("YYYY'))");
    }
    else if (methodNameI.compareTo("QUARTER") == 0) {
      buffer.append("Q'))");
    }
  }
}
