/*
 * AST node for the SELECT list together with its DISTINCT flag.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The SELECT list.
 */
public class Select extends Node {

    /**
     * Not a child node; it is read only through isDistinct.
     */
    private final boolean distinct;
    private final List<SelectItem> selectItems;

    public Select(Optional<NodeLocation> location, boolean distinct, List<SelectItem> selectItems) {
        super(location);
        this.distinct = distinct;
        this.selectItems = selectItems;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<SelectItem> getSelectItems() {
        return selectItems;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNode(this, context);
    }

    @Override
    public List<? extends Node> getChildren() {
        // The same list as getSelectItems, so the children are exactly the select items in list
        // order.
        return selectItems;
    }
}
