/*
 * COUNTIF(expr , cond) takes a value of any type and has a fixed Integer result. Compilation is
 * inherited and wraps both children in one AggWithIfCalc.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CountIfExpr extends AggWithIfExpr implements IAgg {

    public CountIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr) {
        super(location, expr, ifExpr, "COUNTIF", AnyType.instance);
    }

    /**
     * Overrides the base, which would otherwise report the condition's boolean type.
     */
    @Override
    public DataType createDataType() {
        return DataType.IntegerType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not applied to this expression.
        return null;
    }
}
