/*
 * Holds two operand expressions of a match expression as an AST node. Cloning copies each operand
 * through its own clone, and visiting walks the operands without a visit or endVisit call for the
 * node itself.
 */
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.io.Serializable;

public class SQLMatchExpr extends SQLExprImpl implements Serializable {

    protected SQLExpr  left;
    protected SQLExpr  right;

    public SQLExpr getLeft() {
        return left;
    }

    public void setLeft(SQLExpr left) {
        this.left = left;
    }

    public SQLExpr getRight() {
        return right;
    }

    public void setRight(SQLExpr right) {
        this.right = right;
    }

    /**
     * The constructor goes through the setters. Either operand may be null, and clone and
     * acceptChild are both given whatever is stored.
     */
    public SQLMatchExpr(SQLExpr left, SQLExpr right) {
        setLeft(left);
        setRight(right);
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public SQLMatchExpr clone() {
        // Each operand is cloned only when non-null, so a missing operand stays null in the copy
        // instead of throwing.
        SQLExpr leftClone = null;
        SQLExpr rightClone = null;
        if (left != null) {
            leftClone = left.clone();
        }
        if (right != null) {
            rightClone = right.clone();
        }
        return new SQLMatchExpr(leftClone, rightClone);
    }

    /**
     * Operands are visited left then right. Stock Druid's visitor has no visit/endVisit for this
     * node, so only its operands are visited.
     */
    protected void accept0(SQLASTVisitor visitor) {
            acceptChild(visitor, left);
            acceptChild(visitor, right);
    }
}
