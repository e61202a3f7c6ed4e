/*
 * AST node for one ORDER BY key; it renders itself into the text a dataset order-by takes, and its
 * only child is the key expression.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One ORDER BY key with its ordering.
 */
public class SortItem extends Node {

    public enum Ordering {
        ASCENDING, DESCENDING
    }

    private final Expr sortKey;
    private final Ordering ordering;

    public SortItem(Optional<NodeLocation> location, Expr sortKey, Ordering ordering) {
        super(location);
        this.sortKey = sortKey;
        this.ordering = ordering;
    }

    public Expr getSortKey() {
        return sortKey;
    }

    public Ordering getOrdering() {
        return ordering;
    }

    /**
     * In the form the dataset order by takes: "key" or "key desc".
     */
    public String sql() {
        // Only DESCENDING adds a suffix. For example, key x descending gives "x desc", while
        // ascending gives "x" alone. A null ordering also takes the ascending branch.
        return ordering == Ordering.DESCENDING ? sortKey.sql() + " desc" : sortKey.sql();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        return Collections.singletonList(sortKey);
    }
}
