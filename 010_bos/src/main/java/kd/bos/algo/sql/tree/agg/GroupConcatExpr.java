/*
 * Group concatenation of an argument of any type into a String result. It carries the separator
 * for whatever reads getSeparator, and visitors reach it through the generic visitExpr.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class GroupConcatExpr extends AggExpr {

    private String separator;

    public GroupConcatExpr(Optional<NodeLocation> location, Expr child, String separator) {
        super(location, child, "GroupConcat", AnyType.instance);
        // A null separator falls back to a comma, so getSeparator never returns null.
        this.separator = separator == null ? "," : separator;
    }

    public String getSeparator() {
        return separator;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitExpr(this, context);
    }

    @Override
    public DataType createDataType() {
        return DataType.StringType;
    }
}
