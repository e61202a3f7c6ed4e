/*
 * Base for two-argument conditional aggregates whose second child is the condition, with
 * AnyType.BooleanType handed to BinaryExpr as that child's type. It renders as FUNC(expr , cond)
 * and compiles both children into one AggWithIfCalc.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.AggWithIfCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class AggWithIfExpr extends BinaryExpr implements IAgg {
    private String func;

    public AggWithIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr, String func, DataType inputType) {
        super(location, expr, ifExpr, inputType, AnyType.BooleanType);
        this.func = func;
    }

    /**
     * By default this reports the condition's type. AvgIfExpr and CountIfExpr replace it with
     * their own result types.
     */
    @Override
    public DataType createDataType() {
        return children[1].getDataType();
    }

    @Override
    public String sql() {
        return func + "(" + children[0].sql() + " , " + children[1].sql() + ")";
    }

    @Override
    public String getFunc() {
        return this.func;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {

        return null;
    }

    /**
     * Child 0 is the aggregated value and child 1 the condition, and they are passed in that
     * order.
     */
    @Override
    public Calc compile(CompileContext context) {
        return new AggWithIfCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
