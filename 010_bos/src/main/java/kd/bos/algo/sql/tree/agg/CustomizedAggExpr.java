/*
 * Wraps a CustomAggFunction as an aggregate node. The function's own name becomes the SQL name,
 * the input type check is switched off so any argument passes, and visitors reach it through the
 * generic visitExpr.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CustomizedAggExpr extends AggExpr {
    private CustomAggFunction aggFunc;

    /**
     * aggFunc is dereferenced here, so a null function fails at construction.
     */
    public CustomizedAggExpr(Optional<NodeLocation> location, CustomAggFunction aggFunc, Expr child) {
        super(location, child, aggFunc.getFunName(), AnyType.instance);
        this.aggFunc = aggFunc;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitExpr(this, context);
    }

    @Override
    public void checkInputTypes() {
        // Do nothing.
    }

    public CustomAggFunction getAggFunc() {
        return aggFunc;
    }

}
