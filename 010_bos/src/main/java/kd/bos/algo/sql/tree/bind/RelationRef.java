/*
 * Wraps a table reference in the expression tree so visitors can reach it and sql() can print its
 * name. It carries no data type and is not compiled into a row calculator.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * 表引用
 */
public class RelationRef extends BindRef<Table> {
	
	public RelationRef(Optional<NodeLocation> location, Table ref) {
		super(location, ref);
	}

	@Override
	public DataType getDataType() {
		// Both type methods return null instead of a DataType, so code that reads an expression's
		// type must allow for null on a table reference.
		return null;
	}

	@Override
	public DataType createDataType() {
		return null;
	}

	@Override
	public String sql() {
		return ref.getName();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitRelationRef(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// Compiling does not throw here; it returns a NotSupportCalc carrying this class's name.
		return new NotSupportCalc(this, RelationRef.class.getName());
	}

}
