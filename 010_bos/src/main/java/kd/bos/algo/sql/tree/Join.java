/*
 * Node of the SQL syntax tree for a join: it holds the join type, the left and right relations and
 * an optional join criteria. Visitors reach it only through the generic visitNode, and its
 * children list exposes the two sides followed by the nodes of the criteria.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A join of two relations.
 */
public class Join extends Relation {

    public enum Type {
        CROSS, INNER, LEFT, RIGHT, FULL, IMPLICIT
    }

    private final Type type;
    private final Relation left;
    private final Relation right;
    /**
     * Empty when the join has no criteria; getChildren then returns only the two sides.
     */
    private final Optional<JoinCriteria> criteria;

    public Join(Optional<NodeLocation> location, Type type, Relation left, Relation right, Optional<JoinCriteria> criteria) {
        super(location);
        this.type = type;
        this.left = left;
        this.right = right;
        this.criteria = criteria;
    }

    public Type getType() {
        return type;
    }

    public Relation getLeft() {
        return left;
    }

    public Relation getRight() {
        return right;
    }

    public Optional<JoinCriteria> getCriteria() {
        return criteria;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // There is no join-specific visit method, so visitors must tell joins apart inside
        // visitNode.
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // Order is left, right, then the criteria's nodes; the list is a fresh copy wrapped
        // read-only, so callers cannot change the join through it.
        List<Node> nodes = new java.util.ArrayList<>(java.util.Arrays.asList(left, right));
        criteria.ifPresent(c -> nodes.addAll(c.getNodes()));
        return Collections.unmodifiableList(nodes);
    }
}
