/*
 * Converts its single child to a fixed target type, with Double targets turned into BigDecimal.
 * The node reports the target as its type and prints itself from source text when available. At
 * compile time it wraps the child in a CastCalc unless the child already has exactly that type.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchWithElseCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleWithElseCalc;
import kd.bos.algo.sql.tree.calc.CastCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/** Handle all kinds of CastExpr:
 *  1. such as Cast(Cast(Cast(xxx)))
 *  2. Cast(CaseWhen(xxx)) is always compiled to a CastCalc
 */
public class Cast extends UnaryExpr {
	/**
	 * The target type, already mapped from Double to BigDecimal by the constructor.
	 */
	private DataType dataType;
	public Cast(Optional<NodeLocation> location, Expr child, DataType dataType) {
		super(location, child, AnyType.instance);
		if (dataType.equals(DataType.DoubleType)) {// Double is cast as BigDecimal
			dataType = DataType.BigDecimalType;
		}
		this.dataType = dataType;
	}

	@Override
	public String sql() {
		// Source text from the parser location is preferred, so the printed form matches what was
		// written.
		if (location.isPresent() && location.get().getText() != null) {
			return location.get().getText();
		}
		return "CAST(" + getChild().sql() + " as " + dataType.getName() + ")";
	}

	@Override
	public DataType createDataType() {
		return dataType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCast(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc child = compileChild(context, 0);
		// CASE calcs are wrapped even when their type equals the target.
		if (child instanceof CaseWhenSearchCalc
				|| child instanceof CaseWhenSearchWithElseCalc
				|| child instanceof CaseWhenSimpleCalc
				|| child instanceof CaseWhenSimpleWithElseCalc) {
			return new CastCalc(this, child, dataType); 
		}
		
		// Reference comparison on the type instance; when it matches, the cast adds nothing and
		// the child calc is returned as is.
		if (getChild(0).getDataType() == dataType) {
			return child;
		}
		
		return new CastCalc(this, child, dataType);
	}
}
