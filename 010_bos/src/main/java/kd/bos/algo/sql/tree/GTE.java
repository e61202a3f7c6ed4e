/*
 * Greater-or-equal comparison node with two operands of any type. The operator text ">=" is set
 * for BinaryComparison, and compiling builds a GTECalc from child 0 (left) and child 1 (right).
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.GTECalc;

public class GTE extends BinaryComparison {

    public GTE(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, AnyType.instance, AnyType.instance);
        this.operator = ">=";
    }

    @Override
    public DataType getDataType(){
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitGTE(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // The child order is significant: index 0 is the left side, so swapping the children would
        // reverse the comparison.
        return new GTECalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
