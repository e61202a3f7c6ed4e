/*
 * AVGIF(expr , cond) requires a numeric value and fixes the result type at BigDecimal. Compilation
 * comes from AggWithIfExpr, which builds an AggWithIfCalc from both children.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class AvgIfExpr extends AggWithIfExpr implements IAgg {

    public AvgIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr) {
        super(location, expr, ifExpr, "AVGIF", NumericType.instance);
    }

    /**
     * Replaces the base's default, which would be the condition's boolean type.
     */
    @Override
    public DataType createDataType() {
        return DataType.BigDecimalType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not applied to this expression.
        return null;
    }
}
