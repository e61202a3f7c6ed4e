/*
 * Abstract GROUP BY element whose getChildren is narrowed to List<Expr>, so walkers get
 * expressions without casting.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One element of GROUP BY.
 */
public abstract class GroupingElement extends Node {

    protected GroupingElement(Optional<NodeLocation> location) {
        super(location);
    }

    @Override
    public abstract List<Expr> getChildren();

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }
}
