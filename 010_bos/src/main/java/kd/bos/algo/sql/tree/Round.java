/*
 * Models ROUND with two arguments as an expression node; the result type follows the first
 * argument, and compiling produces a RoundCalc over both compiled children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RoundCalc;

public class Round extends BinaryExpr {
    public Round(Optional<NodeLocation> location, Expr left, Expr right) {
        // The two types passed to super, one per child, ask for a numeric value to round and an
        // integer second argument.
        super(location, left, right, NumericType.instance, DataType.IntegerType);
    }

    @Override
    public String sql() {
        return "ROUND(" + joinChildrenSql(children) + ")";
    }

    @Override
    public DataType createDataType() {
        // For example, ROUND(price, 2) takes the type of price, so rounding does not turn a
        // decimal column into an integer.
        return getLeft().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new RoundCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
