/*
 * Generic leaf that carries the object a name was bound to, typed by T; visitors get it through
 * visitBindRef.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.LeafExpr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * A leaf bound to what a name resolved to.
 */
public abstract class BindRef<T> extends LeafExpr {

    /**
     * Protected and final: subclasses read the bound object directly, and it cannot be rebound
     * after construction.
     */
    protected final T ref;

    public BindRef(Optional<NodeLocation> location, T ref) {
        super(location);
        this.ref = ref;
    }

    public T getRef() {
        return ref;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitBindRef(this, context);
    }
}
