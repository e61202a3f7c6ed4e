/*
 * Aggregate expression for SUM; visitors get it through visitSumExpr.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * SUM over a numeric argument; the result has the argument's type.
 */
public class SumExpr extends AggExpr {

    public SumExpr(Optional<NodeLocation> location, Expr child) {
        // Passes AggExpr the name SUM and NumericType.instance along with the single child.
        super(location, child, "SUM", NumericType.instance);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSumExpr(this, context);
    }
}
