/*
 * AST query body that names a table by a qualified name; it is a different type from the schema
 * Table interface that has the same simple name.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A table by name.
 */
public class Table extends QueryBody {

    private final QualifiedName name;

    public Table(Optional<NodeLocation> location, QualifiedName name) {
        super(location);
        this.name = name;
    }

    public QualifiedName getName() {
        return name;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // The name is a QualifiedName, not a Node, so a tree walk finds nothing below a table.
        return Collections.emptyList();
    }
}
