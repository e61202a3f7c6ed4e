/*
 * COUNTDISTINCT accepts an argument of any type and reports a Long result. Unlike the other
 * single-argument aggregates, it does not compile its child itself. It hands the uncompiled child,
 * together with the group and distinct field index arrays, straight to CountDistinctCalc.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.CountDistinctCalc;

public class CountDistinctExpr extends AggExpr {

    /**
     * Both index arrays are stored as passed, without copying, and are handed on unchanged at
     * compile time.
     */
    private int[] groupFieldIndices;
    private int[] distinctFieldIndices;

    public CountDistinctExpr(Optional<NodeLocation> location, Expr child, int[] groupFieldIndices,
            int[] distinctFieldIndices) {
        super(location, child, "COUNTDISTINCT", AnyType.instance);
        this.groupFieldIndices = groupFieldIndices;
        this.distinctFieldIndices = distinctFieldIndices;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new CountDistinctCalc(getChild(), groupFieldIndices, distinctFieldIndices);
    }

    @Override
    public DataType createDataType() {
        return DataType.LongType;// 统计计数，都转化为LongType
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCountDistinctExpr(this, context);
    }

}
