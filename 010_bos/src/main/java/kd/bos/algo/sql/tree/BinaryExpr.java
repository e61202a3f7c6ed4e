/*
 * Base for two-operand expressions; the operands sit in the inherited children array, with one
 * input type for each.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * Expression with a left and a right child.
 */
public abstract class BinaryExpr extends Expr {

    public BinaryExpr(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType, DataType rightInputType) {
        super(location, new Expr[] {left, right}, new DataType[] {leftInputType, rightInputType});
    }

    /**
     * Index 0 holds the left operand and index 1 the right, in the order the constructor built the
     * array.
     */
    public Expr getLeft() {
        return children[0];
    }

    public Expr getRight() {
        return children[1];
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitBinaryExpr(this, context);
    }
}
