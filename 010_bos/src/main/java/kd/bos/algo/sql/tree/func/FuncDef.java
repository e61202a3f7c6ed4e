/*
 * Names a function and builds its expression node from already resolved argument nodes.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.sql.tree.Expr;

/**
 * A function definition that builds its node from the resolved arguments.
 */
public interface FuncDef {

    String getName();

    Expr createExpr(Expr[] children);
}
