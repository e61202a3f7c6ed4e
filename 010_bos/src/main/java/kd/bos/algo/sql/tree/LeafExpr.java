/*
 * Leaf expression base that visitors get through visitLeafExpr unless a subclass overrides accept.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * Expression without children.
 */
public abstract class LeafExpr extends Expr {

    public LeafExpr(Optional<NodeLocation> location) {
        // The casts pick the array-taking super constructor; both arrays are null.
        super(location, (Expr[]) null, (DataType[]) null);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLeafExpr(this, context);
    }
}
