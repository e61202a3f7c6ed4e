/*
 * Resolver step that makes a node validate its input types and leaves the node itself unchanged.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

public class InputTypeChecker extends TraverResolver {

    public static final InputTypeChecker instance = new InputTypeChecker();

    @Override
    public Expr resolveSelf(Expr expr) {
        expr.checkInputTypes();
        return expr;
    }

}
