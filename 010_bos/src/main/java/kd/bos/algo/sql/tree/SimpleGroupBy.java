/*
 * Grouping element that is just a list of expressions, each of which is a child.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Plain list of grouping expressions.
 */
public class SimpleGroupBy extends GroupingElement {

    private final List<Expr> columns;

    public SimpleGroupBy(Optional<NodeLocation> location, List<Expr> columns) {
        super(location);
        this.columns = columns;
    }

    @Override
    public List<Expr> getChildren() {
        // Returns the stored list, so the grouping expressions and the children are one and the
        // same list.
        return columns;
    }
}
