/*
 * String concatenation operator: both children are expected to be strings and so is the result.
 * The operator text is supplied by the caller, not fixed here, and compiling yields a
 * StringAddCalc over both children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.StringAddCalc;

public class StringAdd extends BinaryOperator {
    public StringAdd(Optional<NodeLocation> location, Expr left, Expr right, String operator) {
        super(location, left, right, DataType.StringType, DataType.StringType);
        // The operator symbol is kept as given, so the same node works for whatever concatenation
        // spelling the parser matched.
        this.operator = operator;
    }

    @Override
    public DataType createDataType() {
        return DataType.StringType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitStringAdd(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new StringAddCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
