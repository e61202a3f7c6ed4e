/*
 * AST node for ORDER BY; its sort items are also its children, in list order.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * ORDER BY clause.
 */
public class OrderBy extends Node {

    private final List<SortItem> sortItems;

    public OrderBy(Optional<NodeLocation> location, List<SortItem> sortItems) {
        super(location);
        this.sortItems = sortItems;
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // The same list that getSortItems returns, so walkers and getters see identical items.
        return sortItems;
    }
}
