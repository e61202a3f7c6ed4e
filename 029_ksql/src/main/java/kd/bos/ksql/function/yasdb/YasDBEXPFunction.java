/*
 * Passes EXP through unchanged: it accepts exactly one argument and writes EXP(arg) into the
 * formater's buffer.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

public class YasDBEXPFunction implements KSQLFunction {
    @Override
    public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
        // EXP(num_expr)
        if (expr.parameters.size() == 1) {
            StringBuilder buffer = formater.getBuffer();
            buffer.append("EXP(");
            // The argument is rendered by formater.formatExpr, which writes it into the same
            // buffer between the two literal pieces.
            formater.formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else {
            // Any other count, zero included, throws without writing anything.
            throw new FormaterException("only support one parameters");
        }
    }
}
