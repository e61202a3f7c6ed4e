/*
 * Base for binary nodes that print as left, operator, right, with the operator symbol set by each
 * subclass constructor.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class BinaryOperator extends BinaryExpr {

    protected String operator;

    public BinaryOperator(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType, DataType rightInputType) {
        super(location, left, right, leftInputType, rightInputType);
    }

    public String getOperator() {
        return this.operator;
    }

    @Override
    public String sql() {
        // No spaces or parentheses are added: with operator "+", children a and b render as a+b.
        return children[0].sql() + operator + children[1].sql();
    }

}
