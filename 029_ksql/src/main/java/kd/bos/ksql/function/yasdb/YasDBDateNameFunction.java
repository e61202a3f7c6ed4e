/*
 * Builds a TO_CHAR expression in two steps. The second argument is parsed with a mask that
 * getFormat picks from its literal text, and the TO_CHAR output mask is picked from the date-part
 * identifier in the first argument. All SQL goes into the formater's shared buffer in reading
 * order, and the argument is formatted in the middle of that text.
 */
package kd.bos.ksql.function.yasdb;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * Translates DATENAME(datepart, value) into a TO_CHAR over the value converted with TO_DATE
 * (TO_TIMESTAMP for milliseconds), so the result is text, not a number.
 */
public class YasDBDateNameFunction implements KSQLFunction {
  @Override
  public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
    // Exactly two arguments are accepted; any other count throws before anything is written to the
    // buffer.
    if (expr.parameters.size() == 2) {
      StringBuilder buffer = formater.getBuffer();
      SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
      // The date part must be a bare identifier such as dd; its raw value text is matched, and it
      // is never formatted as SQL.
      if (datepartExpr instanceof SqlIdentifierExpr) {
        // datename(dd,dataexpr)
        String datepart = ((SqlIdentifierExpr) datepartExpr).value;
        if (datepart == null || datepart.length() == 0) {
          throw new FormaterException("illegal datepart.");
        }
        // Upper-casing with a fixed English locale makes matching ignore both case and the default
        // locale, so dd and DD both reach the DAY branch.
        datepart = datepart.toUpperCase(Locale.ENGLISH);
        
        // The prefix is written before the date part is matched; each branch then appends the
        // format and closes the outer TO_CHAR.
        // A DATE holds no fractional seconds, so the millisecond part reads a TIMESTAMP.
        buffer.append("MILLISECOND".equals(datepart) || "MS".equals(datepart) ? "TO_CHAR(TO_TIMESTAMP(" : "TO_CHAR(TO_DATE(");
        formater.formatExpr((SqlExpr) expr.parameters.get(1));
        // Example: a literal containing a colon gets the mask YYYY-MM-DD HH24:MI:SS, and anything
        // else gets YYYY-MM-DD.
        buffer.append(",'").append(getFormat(expr.parameters.get(1))).append("')");
        // The MILLISECOND aliases tested below must stay the same as in the prefix test above,
        // since that test alone chooses between TO_DATE and TO_TIMESTAMP.
        if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {// 年
          buffer.append(", 'YYYY')");
        }
        else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) { // 月份
          buffer.append(", 'MM')");
        }
        else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart)) { // 季度
          buffer.append(", 'Q')");
        }
        else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart)) { // 年中的天数
          buffer.append(", 'DDD')");
        }
        else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) { // 天
          buffer.append(", 'DD')");
        }
        else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart)) { // 周
          // WEEK maps to IW, the ISO week number, while the date-part translator maps WEEK to WW.
          buffer.append(", 'IW')");
        }
        else if ("WEEKDAY".equals(datepart) || "DW".equals(datepart)) { // 星期
          buffer.append(", 'DAY')");
        }
        else if ("HOUR".equals(datepart) || "HH".equals(datepart)) { // 小时
          buffer.append(", 'HH24')");
        }
        else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) { // 分钟
          buffer.append(", 'MI')");
        }
        else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) { // 秒
          buffer.append(", 'SS')");
        }
        else if ("MILLISECOND".equals(datepart) || "MS".equals(datepart)) { // 毫秒
          // SSxFF3 prints the seconds, the decimal separator and three fractional digits.
          buffer.append(", 'SSxFF3')");
        }
        else {
          // An unknown date part throws only after the prefix and the argument have already been
          // appended to the buffer.
          throw new FormaterException("Function datename not support datepart:" + datepart);
        }
      }
    }
    else {
      throw new FormaterException("Function datename only support two parameters,but now have " + expr.parameters.size() + ".");
    }
  }
  
  /**
   * Chooses the parse mask. A string literal that contains a colon is treated as carrying a time
   * of day, and every other literal or non-literal expression, such as a column, gets the
   * date-only mask.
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
