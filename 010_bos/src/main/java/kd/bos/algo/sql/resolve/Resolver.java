/*
 * Single-method contract for turning an expression tree into a resolved one.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

/**
 * Rewrites an expression tree; callers use the returned tree.
 */
public interface Resolver {

    Expr resolve(Expr expr);
}
