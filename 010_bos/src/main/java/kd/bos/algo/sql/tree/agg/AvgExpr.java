/*
 * AVG over one numeric argument. The reported result type is BigDecimal whatever numeric type the
 * input has, and visitors are routed to visitAvgExpr.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class AvgExpr extends AggExpr {

    public AvgExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "AVG", NumericType.instance);
    }

    /**
     * The type is fixed, so an integer argument still reports BigDecimal.
     */
    @Override
    public DataType createDataType() {
        return DataType.BigDecimalType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAvgExpr(this, context);
    }

}
