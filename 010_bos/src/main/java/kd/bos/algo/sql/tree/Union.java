/*
 * AST query body for a UNION over a list of relations; its children are those relations, in order.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * UNION of relations.
 */
public class Union extends QueryBody {

    private final List<Relation> relations;
    /**
     * Not part of getChildren; it is read only through isDistinct.
     */
    private final boolean distinct;

    /**
     * One node holds a union of any number of relations, not a chain of pairs.
     */
    public Union(Optional<NodeLocation> location, List<Relation> relations, boolean distinct) {
        super(location);
        this.relations = relations;
        this.distinct = distinct;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        return relations;
    }
}
