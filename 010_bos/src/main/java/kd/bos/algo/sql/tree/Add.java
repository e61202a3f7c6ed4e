/*
 * AST node for the numeric '+' operator. It sets the symbol that sql() prints, dispatches to
 * visitAdd, and compiles both operands into an AddCalc; the resolve rules replace Add with string
 * concatenation when operands are strings.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.AddCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Add extends BinaryArithmetic {

    public Add(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
        this.operator = "+";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAdd(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AddCalc(this, compileChild(context, 0), compileChild(context, 1));
    }

}
