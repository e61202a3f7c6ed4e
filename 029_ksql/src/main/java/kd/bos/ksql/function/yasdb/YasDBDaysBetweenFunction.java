/*
 * Computes the whole-day count from the first argument to the second. Both values are cast to
 * DATE, truncated to midnight and subtracted, and the difference is wrapped in ROUND.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBDaysBetweenFunction implements KSQLFunction {
    @Override
    public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
        if (expr.parameters.size() == 2) {
            StringBuilder buffer = formater.getBuffer();

            // The second argument is written first because it is the minuend. Truncating with 'DD'
            // drops the time of day, so two values on consecutive days differ by exactly 1
            // whatever their hours.
            buffer.append("ROUND((TRUNC( CAST(");
            formater.formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(" AS DATE), 'DD') - TRUNC( CAST(");
            formater.formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(" AS DATE), 'DD')))");
        } else {
            throw new FormaterException("Function daysBetween only support two parameters,but now have" + expr.parameters.size() + ".");
        }

    }
}
