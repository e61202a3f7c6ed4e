/*
 * Static helpers that compile expressions to Calc objects by building a CompileContext from the
 * row meta and calling each expression's compile.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.Expr;

/**
 * Compiles resolved expressions against a row's metadata.
 */
public class CalcCompiler {

    public static Calc compile(RowMeta rowMeta, Expr expr) {
        return expr.compile(new CompileContext(rowMeta));
    }

    public static Calc[] compile(RowMeta rowMeta, Expr[] exprs) {
        // All expressions in the array share one context instead of getting one each.
        CompileContext context = new CompileContext(rowMeta);
        // The calcs keep the expressions' order, and an empty array gives an empty result.
        Calc[] calcs = new Calc[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            calcs[i] = exprs[i].compile(context);
        }
        return calcs;
    }
}
