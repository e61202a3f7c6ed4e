/*
 * Base for aggregates that take a value plus a companion property expression, as MAXP and MINP do.
 * It renders as FUNC(expr , property), reports the property's type as its result, and compiles
 * both children into a single ArrayCalc so that each row yields the pair together.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.ArrayCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class AggWithPropertyExpr extends BinaryExpr implements IAgg {
    private String func;

    public AggWithPropertyExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr, String func,
            DataType inputType) {
        // inputType goes with the value child, and AnyType goes with the property child.
        super(location, expr, propertyExpr, inputType, AnyType.instance);
        this.func = func;
    }

    /**
     * The result takes the property's type, not the type of the compared value.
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
        return visitor.visitAggWithPropertyExpr(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new ArrayCalc(this, compileChildren(context));
    }
}
