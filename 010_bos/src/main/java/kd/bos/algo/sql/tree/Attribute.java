/*
 * Leaf expression base for names; visitors get it through visitAttribute, not visitLeafExpr.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A named reference, resolved later.
 */
public abstract class Attribute extends LeafExpr {

    public Attribute(Optional<NodeLocation> location) {
        super(location);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAttribute(this, context);
    }
}
