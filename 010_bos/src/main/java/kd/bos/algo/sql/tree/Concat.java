/*
 * Joins any number of child expressions into a string. Every input accepts any type, the result is
 * always StringType, and compiling hands all child calcs to ConcatCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConcatCalc;

public class Concat extends Expr {
	
	public Concat(Optional<NodeLocation> location, Expr[] children ) {
		super(location, children, repeatDataTypes(DataType.ANY_TYPE, children == null ? 0 : children.length));
	}

	@Override
	public String sql() {
		// Needs a present location; Optional.get throws on an empty one.
		return location.get().getText();
	}

	@Override
	public DataType createDataType() {
		return DataType.StringType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new ConcatCalc(this, compileChildren(context));
	}

}
