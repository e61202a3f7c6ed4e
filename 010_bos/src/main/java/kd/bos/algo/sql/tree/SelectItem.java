/*
 * Abstract base of SELECT-list items such as AllColumns and SingleColumn; visitors receive all of
 * them through visitNode.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One item of a SELECT list.
 */
public abstract class SelectItem extends Node {

    protected SelectItem(Optional<NodeLocation> location) {
        super(location);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }
}
