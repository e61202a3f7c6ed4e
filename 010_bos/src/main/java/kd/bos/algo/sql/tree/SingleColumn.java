/*
 * SELECT-list item for one expression with an optional alias; it renders back to text for a
 * dataset select, and its only child is the expression.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * An expression in the SELECT list, with an optional alias.
 */
public class SingleColumn extends SelectItem {

    private final Expr expression;
    private final Optional<String> alias;

    public SingleColumn(Optional<NodeLocation> location, Expr expression, Optional<String> alias) {
        super(location);
        this.expression = expression;
        this.alias = alias;
    }

    public Expr getExpression() {
        return expression;
    }

    public Optional<String> getAlias() {
        return alias;
    }

    /**
     * In the form a dataset select takes: "expr" or "expr as alias".
     */
    public String sql() {
        // For example, an expression that renders as x with alias y gives "x as y"; without an
        // alias the result is just "x".
        return alias.isPresent() ? expression.sql() + " as " + alias.get() : expression.sql();
    }

    @Override
    public String toString() {
        // Returns the same text as sql, so concatenating a column into a string yields its select
        // form.
        return sql();
    }

    @Override
    public List<? extends Node> getChildren() {
        return Collections.singletonList(expression);
    }
}
