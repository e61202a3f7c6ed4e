/*
 * SELECT-list item for a star, with or without a qualifying prefix; it has no children.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * "*" or "prefix.*" in the SELECT list.
 */
public class AllColumns extends SelectItem {

    private final Optional<QualifiedName> prefix;

    /**
     * The unqualified form always wraps a non-empty location, while the prefixed form takes the
     * location as an Optional that may be empty.
     */
    public AllColumns(NodeLocation location) {
        super(Optional.of(location));
        this.prefix = Optional.empty();
    }

    public AllColumns(Optional<NodeLocation> location, QualifiedName prefix) {
        super(location);
        this.prefix = Optional.of(prefix);
    }

    public Optional<QualifiedName> getPrefix() {
        return prefix;
    }

    @Override
    public List<? extends Node> getChildren() {
        return Collections.emptyList();
    }
}
