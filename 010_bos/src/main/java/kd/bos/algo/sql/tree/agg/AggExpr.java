/*
 * Base for single-argument aggregate nodes. It holds the function name, renders the node as
 * FUNC(child) and takes its result type from the child unless a subclass overrides it.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.UnaryExpr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class AggExpr extends UnaryExpr implements IAgg {
    private String func;

    public AggExpr(Optional<NodeLocation> location, Expr child, String func, DataType inputType) {
        super(location, child, inputType);
        this.func = func;
    }

    @Override
    public DataType createDataType() {
        return children[0].getDataType();
    }

    @Override
    public String sql() {
        return func + "(" + children[0].sql() + ")";
    }

    @Override
    public String getFunc() {
        return func;
    }

    /**
     * Only the argument is compiled, so the Calc yields each row's input value rather than an
     * aggregated result.
     */
    @Override
    public Calc compile(CompileContext context) {
        return children[0].compile(context);
    }

}
