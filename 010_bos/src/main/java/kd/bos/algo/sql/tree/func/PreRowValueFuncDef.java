/*
 * Builds the expression for PreRowValue, choosing the self form or the field form from the
 * argument count.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.PreRowValueExpr;
import kd.bos.algo.sql.tree.PreRowValueSelfExpr;

/**
 * PreRowValue(field): the field's value in the previous row; PreRowValue(): the previous value of
 * the column being computed.
 */
public class PreRowValueFuncDef implements FuncDef {

    @Override
    public String getName() {
        return "PreRowValue";
    }

    @Override
    public Expr createExpr(Expr[] children) {
        // A null or empty argument array both select the self form.
        if (children == null || children.length == 0) {
            return new PreRowValueSelfExpr();
        }
        // Only the first argument is used; any further arguments are ignored.
        return new PreRowValueExpr(children[0], AnyType.instance);
    }
}
