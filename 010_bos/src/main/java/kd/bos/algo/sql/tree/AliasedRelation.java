/*
 * AST relation node that wraps another relation with an alias and a list of column names. Visitors
 * reach it only through visitNode. Its single child is the wrapped relation, so a tree walk goes
 * into the wrapped relation, while the alias and the column names, being plain strings, are seen
 * only through their getters.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A relation with an alias.
 */
public class AliasedRelation extends Relation {

    private final Relation relation;
    private final String alias;
    private final List<String> columnNames;

    public AliasedRelation(Optional<NodeLocation> location, Relation relation, String alias, List<String> columnNames) {
        super(location);
        this.relation = relation;
        this.alias = alias;
        this.columnNames = columnNames;
    }

    public Relation getRelation() {
        return relation;
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        return Collections.singletonList(relation);
    }
}
