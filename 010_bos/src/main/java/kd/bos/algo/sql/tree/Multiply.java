/*
 * Multiplication node built on BinaryArithmetic with operator "*". It dispatches to visitMultiply
 * and compiles to a MultiplyCalc over the left and right compiled children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.MultiplyCalc;

public class Multiply extends BinaryArithmetic {

    public Multiply(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
        this.operator = "*";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitMultiply(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Index 0 is the left operand and index 1 is the right operand.
        return new MultiplyCalc(this, compileChild(context, 0), compileChild(context, 1));
    }

}
