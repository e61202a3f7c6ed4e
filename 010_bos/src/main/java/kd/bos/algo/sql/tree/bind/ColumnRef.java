/*
 * Binds an expression node to a schema column and compiles it into a calculator that reads one
 * cell from a row. The constructor fixes the display text, the row side and the column position
 * once. compile then picks a left-row or a right-row reader by that side and passes it the column
 * index.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LeftColumnCalc;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

/**
 * 字段引用
 */
public class ColumnRef extends BindRef<Column> {

	private String alias;

	private boolean right;

	private int index;

	public ColumnRef(Optional<NodeLocation> location, Column ref, String alias) {
		super(location, ref);
		// A null alias falls back to the column's full name, which sql() then returns.
		this.alias = alias == null ? ref.getFullName() : alias;
		// Only a column whose table is named exactly "right" reads from the second row. Every
		// other table, including one named "Right", reads from the first.
		this.right = "right".equals(ref.getTable().getName());
		this.index = ref.getIndex();
	}

	@Override
	public DataType createDataType() {
		return ref.getDataType();
	}

	@Override
	public String sql() {
		return alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return ref.getName();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitColumnRef(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		if (right) {
			return new RightColumnCalc(this, index);
		}
		return new LeftColumnCalc(this, index);
	}

}
