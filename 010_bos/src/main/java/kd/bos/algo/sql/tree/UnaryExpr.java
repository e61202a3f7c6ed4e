/*
 * Base for one-operand expressions; visitors get it through visitUnaryExpr.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * Expression with one child.
 */
public abstract class UnaryExpr extends Expr {

    public UnaryExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
        // Calls the single-child super constructor; the operand is then read back as children[0].
        super(location, child, inputType);
    }

    public Expr getChild() {
        return children[0];
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitUnaryExpr(this, context);
    }
}
