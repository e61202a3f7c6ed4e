/*
 * Inequality node with two operands of any type and operator "<>". Unlike the ordering
 * comparisons, it does not override getDataType and keeps what BinaryComparison provides. It
 * compiles to a NotEqualsCalc over the left and right children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotEqualsCalc;

public class NotEqual extends BinaryComparison {

    public NotEqual(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, AnyType.instance, AnyType.instance);
        this.operator = "<>";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNotEqual(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Index 0 is the left operand and index 1 is the right operand.
        return new NotEqualsCalc(this, compileChild(context, 0), compileChild(context, 1));
    }

}
