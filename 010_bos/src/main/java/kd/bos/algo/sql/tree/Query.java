/*
 * Root statement of a query; it wraps one query body, which is its only child.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A query statement.
 */
public class Query extends Statement {

    private final QueryBody queryBody;

    public Query(Optional<NodeLocation> location, QueryBody queryBody) {
        super(location);
        this.queryBody = queryBody;
    }

    public QueryBody getQueryBody() {
        return queryBody;
    }

    /**
     * Visitors reach it only through visitNode, so an AstVisitor must handle queries there.
     */
    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        return Collections.singletonList(queryBody);
    }
}
