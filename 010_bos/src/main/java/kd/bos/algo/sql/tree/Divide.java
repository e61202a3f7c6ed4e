/*
 * Division node: stores "/" as its operator and compiles to a DivideCalc over the left and right
 * operand calcs, in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.DivideCalc;

public class Divide extends BinaryArithmetic {

	public Divide(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
		this.operator = "/";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitDivide(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// compileChild runs this node's one-time input type check before compiling.
		return new DivideCalc(this, compileChild(context, 0), compileChild(context, 1));
	}
}
