/*
 * Counts calendar months from the first argument to the second as the year difference times 12
 * plus the month difference. Each operand is parsed with TO_DATE using a mask from getFormat, so
 * every argument is formatted twice into the shared buffer. Only year and month take part, so the
 * day of month never changes the result.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBMonthBetweenFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    if(expr.parameters.size() == 2) {
      StringBuilder buffer = formater.getBuffer();

      // Example: if the first value falls in month 11 of some year and the second in month 2 of
      // the next year, the result is (1)*12 + (2 - 11) = 3.
      buffer.append("((TO_NUMBER(TO_CHAR(TO_DATE(");
      formater.formatExpr((SqlExpr)expr.parameters.get(1));
      buffer.append(",'").append(getFormat(expr.parameters.get(1))).append("')");
      buffer.append(", 'YYYY')) - TO_NUMBER(TO_CHAR(TO_DATE(");
      formater.formatExpr((SqlExpr)expr.parameters.get(0));
      buffer.append(",'").append(getFormat(expr.parameters.get(0))).append("')");
      // The year difference is closed and multiplied before the month difference is added, so the
      // whole expression stays inside the outer pair of parentheses.
      buffer.append(", 'YYYY'))) * 12 + ");

      buffer.append("TO_NUMBER(TO_CHAR(TO_DATE(");
      formater.formatExpr((SqlExpr)expr.parameters.get(1));
      buffer.append(",'").append(getFormat(expr.parameters.get(1))).append("')");
      buffer.append(", 'MM')) - TO_NUMBER(TO_CHAR(TO_DATE(");
      formater.formatExpr((SqlExpr)expr.parameters.get(0));
      buffer.append(",'").append(getFormat(expr.parameters.get(0))).append("')");
      buffer.append(", 'MM')))");
    }
    else {
      throw new FormaterException("Function MonthBetween only support two parameters,but now have " + expr.parameters.size() + ".");
    }
  }
  
  /**
   * Picks the same masks as the DATENAME translator: a literal containing a colon gets YYYY-MM-DD
   * HH24:MI:SS, and every other argument gets YYYY-MM-DD.
   */
  private String getFormat(Object expr) {
    if (expr instanceof SqlCharExpr) {
      SqlCharExpr sqlCharExpr = (SqlCharExpr) expr;
      if (sqlCharExpr.text.indexOf(":") < 0) {
        return "YYYY-MM-DD";
      }
      else {
        return "YYYY-MM-DD HH24:MI:SS";
      }
    }
    else {
      return "YYYY-MM-DD";
    }
  }
  
}
