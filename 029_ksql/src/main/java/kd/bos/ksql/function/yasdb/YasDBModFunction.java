/*
 * Passes MOD through as MOD(n1, n2), keeping the argument order, and requires exactly two
 * arguments.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.function.KSQLFunction;

/**
 * MOD(n1, n2)【返回n1除以n2的余数】
 */
public class YasDBModFunction implements KSQLFunction {
    @Override
    public void execute(SqlMethodInvokeExpr expr, SQLFormater formater) throws FormaterException {
        if (expr.parameters.size() == 2) {
            StringBuilder buffer = formater.getBuffer();
            // The first argument is the dividend and the second the divisor; for example, MOD(7,
            // 3) gives 1.
            buffer.append("MOD(");
            formater.formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formater.formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else {
            // Any count other than two throws before the buffer is touched.
            throw new FormaterException("Function mod only support two parameters.");
        }
    }
}
