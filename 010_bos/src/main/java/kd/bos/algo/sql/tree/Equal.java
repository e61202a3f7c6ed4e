/*
 * Equality comparison printed with "=", compiling to an EqualsCalc with the left calc first and
 * the right calc second.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.EqualsCalc;

public class Equal extends BinaryComparison {
	public Equal(Optional<NodeLocation> location, Expr left, Expr right) {
		// The same AnyType input type is declared for both operands.
		super(location, left, right, AnyType.instance, AnyType.instance);
		this.operator = "=";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitEqual(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new EqualsCalc(this, compileChild(context, 0), compileChild(context, 1));
	}
}
