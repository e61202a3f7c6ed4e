/*
 * Binary arithmetic subtraction node with operator "-". Visitors reach it through visitSubstract,
 * and compiling yields a SubstractCalc that computes left minus right.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.SubstractCalc;

public class Substract extends BinaryArithmetic {
    public Substract(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
        this.operator = "-";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSubstract(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Child order matters: child 0 is the minuend and child 1 the subtrahend.
        return new SubstractCalc(this, compileChild(context, 0), compileChild(context, 1));
    }
}
