/*
 * Template resolver that walks the expression tree and lets subclasses rewrite one node at a time.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

/**
 * Resolves bottom-up: every child first, then the node itself through resolveSelf.
 */
public abstract class TraverResolver implements Resolver {

    @Override
    public Expr resolve(Expr expr) {
        int n = expr.getChildrenCount();
        for (int i = 0; i < n; i++) {
            Expr child = expr.getChild(i);
            // Null child slots are skipped, so a sparse children array does not stop the walk.
            if (child != null) {
                Expr resolved = resolve(child);
                // A child is replaced in place only when resolving returned a different object, so
                // the parent node is mutated rather than copied.
                if (resolved != child) {
                    expr.replaceChild(i, resolved);
                }
            }
        }
        return resolveSelf(expr);
    }

    protected abstract Expr resolveSelf(Expr expr);
}
