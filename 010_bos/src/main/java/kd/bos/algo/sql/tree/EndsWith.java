/*
 * String test for whether the first argument ends with the second, printed in function form and
 * compiled to an EndsWithCalc over both arguments.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.EndsWithCalc;

/** 
 * 是否以某个字符结尾
 * ENDSWITH(‘ABC’,‘BC’)
 *  */
public class EndsWith extends StringComparison {
	public EndsWith(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
	}

	@Override
	public String sql() {
		// Children are joined with commas, e.g. ENDSWITH('ABC','BC').
		return "ENDSWITH(" + joinChildrenSql(children) + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		// Returns null rather than calling a visitor method.
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new EndsWithCalc(this, compileChild(context, 0), compileChild(context, 1));
	}
}
