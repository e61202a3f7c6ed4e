/*
 * AST node for a GROUP BY clause that holds a distinct flag and its grouping elements.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * GROUP BY clause.
 */
public class GroupBy extends Node {

    /**
     * Not a child node; only the grouping elements come back from getChildren.
     */
    private final boolean distinct;
    private final List<GroupingElement> groupingElements;

    public GroupBy(Optional<NodeLocation> location, boolean distinct, List<GroupingElement> groupingElements) {
        super(location);
        this.distinct = distinct;
        this.groupingElements = groupingElements;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<GroupingElement> getGroupingElements() {
        return groupingElements;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // Returns the stored list itself, so a walker sees the same list object the constructor
        // received.
        return groupingElements;
    }
}
