/*
 * Implements one-argument conversion functions such as int(x) or string(x). The function name,
 * matched case-insensitively, picks a fixed target type in the constructor, and compile always
 * wraps the child in a CastCalc to that type.
 */
package kd.bos.algo.sql.tree;

import java.util.Locale;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CastCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class ConstantTypeFun extends UnaryExpr {
	private String funcName;
	private DataType targetType;
	
	public ConstantTypeFun(String funcName, Optional<NodeLocation> location, Expr child) {
		super(location, child, AnyType.instance);
		this.funcName = funcName;
		// Unknown names throw here, so no node is built without a target type.
		initTargetType(funcName);
	}

	@Override
	public String sql() {
		return funcName + "(" + getChild().sql() + ")" ;
	}
	
	/**
	 * Returns the field directly instead of going through the cached lookup in Expr.
	 */
	@Override
	public DataType getDataType() {
		return targetType;
	}

	@Override
	public DataType createDataType() {
		return targetType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		// Wrapped even when the child already has the target type, unlike Cast.
		return new CastCalc(this, compileChild(context, 0), targetType);
	}
	
	private void initTargetType(String funcName) {
		// Locale.ENGLISH keeps lowercasing independent of the default locale, so names like INT
		// still match "int".
		switch (funcName.toLowerCase(Locale.ENGLISH)) {
		case "int":
		case "integer":
			targetType = DataType.IntegerType;
			break;
		case "long":
			targetType = DataType.LongType;
			break;
		case "decimal":
		case "bigdecimal":
			targetType = DataType.BigDecimalType;
			break;
		case "bool":
		case "boolean":
			targetType = DataType.BooleanType;
			break;
		case "string":
			targetType = DataType.StringType;
			break;
		default:
			throw AlgoException.create("This function not support: %s", funcName );
		}
	}

}
