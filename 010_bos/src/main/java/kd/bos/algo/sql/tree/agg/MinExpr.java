/*
 * MIN over one argument, with a stricter input check than its base: the argument must be present
 * and either Date-compatible or numeric. Compilation is inherited, so the Calc yields the
 * argument's own value for each row.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class MinExpr extends AggExpr {

    public MinExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "MIN", NumericType.instance);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitMinExpr(this, context);
    }

    @Override
    public void checkInputTypes() {
        Expr child = super.getChild();
        // Fails early, with this node named in the message, instead of failing on a null type
        // lookup.
        if (child == null) {
            throw AlgoException.create(this.toString() + " argument can't be null, but null found.");
        }

        DataType dataType = child.getDataType();
        // An argument is rejected only when both tests fail. For example, a date argument passes
        // the first test and is accepted without the numeric test deciding anything.
        if (!DataType.DateType.acceptsType(dataType) && !NumericType.instance.acceptsType(dataType)) {
            throw AlgoException.create(this.toString() + " DataType not compatible, %s should be %s, but %s found.",
                    child.sql(), "Numeric or Date/Timestamp", dataType);
        }
    }
}
