/*
 * Holds a named parameter together with a value supplied at construction, and compiles it into a
 * constant calculator that returns that value for every row. Its type is reported as unknown, and
 * its SQL text is the parameter name.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

/**
 * 参数引用，编译为常量
 */
public class ParamRef extends BindRef<String> {

	private Object value;

	public ParamRef(Optional<NodeLocation> location, String name, Object value) {
		super(location, name);
		this.value = value;
	}

	@Override
	public DataType createDataType() {
		return DataType.UnknownType;
	}

	@Override
	public String sql() {
		return ref;
	}

	public String getName() {
		return ref;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		// The stored value is handed over once at compile time, so evaluation does not look the
		// parameter up again.
		return new ConstantCalc(this, value);
	}

}
