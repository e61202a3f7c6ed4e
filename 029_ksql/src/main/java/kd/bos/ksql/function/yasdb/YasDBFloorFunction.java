/*
 * Passes FLOOR through unchanged: it requires exactly one argument and writes FLOOR(arg) into the
 * formater's buffer.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

// FLOOR(numexpr)
public class YasDBFloorFunction implements KSQLFunction {
    @Override
    public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
        if (expr.parameters.size() == 1) {
            StringBuilder buffer = formater.getBuffer();
            buffer.append("FLOOR(");
            // The argument is rendered by formater.formatExpr between the opening and closing
            // text.
            formater.formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else {
            // Zero or several arguments throw before anything is appended.
            throw new FormaterException("function floor only support one parameter");
        }
    }
}
