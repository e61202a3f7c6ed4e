/*
 * AST node for the clauses of one SELECT, with each optional clause held as an Optional.
 * getChildren builds a fresh read-only list in clause order: select first, then from, where, group
 * by, having and order by, adding only the clauses that are present. Limit is reached only through
 * getLimit. Visitors reach the node through visitNode.
 */
package kd.bos.algo.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * SELECT ... FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT.
 */
public class QuerySpecification extends QueryBody {

    private final Select select;
    private final Optional<Relation> from;
    private final Optional<Expr> where;
    private final Optional<GroupBy> groupBy;
    private final Optional<Expr> having;
    private final Optional<OrderBy> orderBy;
    private final Optional<Limit> limit;

    public QuerySpecification(Optional<NodeLocation> location, Select select, Optional<Relation> from, Optional<Expr> where,
            Optional<GroupBy> groupBy, Optional<Expr> having, Optional<OrderBy> orderBy, Optional<Limit> limit) {
        super(location);
        this.select = select;
        this.from = from;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Select getSelect() {
        return select;
    }

    public Optional<Relation> getFrom() {
        return from;
    }

    public Optional<Expr> getWhere() {
        return where;
    }

    public Optional<GroupBy> getGroupBy() {
        return groupBy;
    }

    public Optional<Expr> getHaving() {
        return having;
    }

    public Optional<OrderBy> getOrderBy() {
        return orderBy;
    }

    public Optional<Limit> getLimit() {
        return limit;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // A new list is built on each call and wrapped as unmodifiable, so callers cannot change
        // the clauses through it.
        List<Node> nodes = new ArrayList<>();
        nodes.add(select);
        // An absent clause adds nothing; for example, SELECT a FROM t WHERE b gives three
        // children: select, from and where.
        from.ifPresent(nodes::add);
        where.ifPresent(nodes::add);
        groupBy.ifPresent(nodes::add);
        having.ifPresent(nodes::add);
        orderBy.ifPresent(nodes::add);
        return Collections.unmodifiableList(nodes);
    }
}
