/*
 * Root of the syntax tree types. It holds an optional source location and requires subclasses to
 * expose their children and to accept a visitor.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * 基类，所有的节点均从此节点继承。
 *
 */
public abstract class Node {

    protected final Optional<NodeLocation> location;

    protected Node(Optional<NodeLocation> location) {
        // The Optional itself must be non-null; nodes with no source use Optional.empty().
        this.location = Objects.requireNonNull(location, "location is null");
    }

    public abstract <R, C> R accept(AstVisitor<R, C> visitor, C context);

    public Optional<NodeLocation> getLocation() {
        return location;
    }

    public abstract List<? extends Node> getChildren();
}
