package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/** This is not a Derived Expression!!!
 * Treat CaseWhenClause as children of CaseWhenSearch or CaseWhenSimple cause it has no DataType
 * so it doesn't have DataType but has InputTypes.
 */
public class CaseWhenClause extends BinaryExpr {
	private DataType conditionInputType;
	
	public CaseWhenClause(Optional<NodeLocation> location, Expr condition, Expr result, DataType conditionInputType ) {
		// Child 0 is the condition, declared as conditionInputType; child 1 is the result and is
		// declared AnyType.
		super(location, condition, result, conditionInputType, AnyType.instance);
		this.conditionInputType  = conditionInputType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenClause(this, context);
	}
	public DataType getConditionInputType() {
		return conditionInputType;
	}
	public Expr getConditionExpr() {
		return children[0];
	}
	public Expr getResultExpr() {
		return children[1];
	}
	
	@Override
	public DataType getDataType() {
		return null; // CaseWhenClause has no DataType!!!
	}
	
	@Override
	public DataType createDataType() {
		return null; // CaseWhenClause has no DataType!!!
	}
	
	@Override
	public String sql() {
		return "WHEN " + children[0].sql() + " THEN " + children[1].sql();
	}

	@Override
	public Calc compile(CompileContext context) {
		// Never compiled on its own: CaseWhenSearch and CaseWhenSimple compile the condition and
		// result of each clause directly.
		throw new AlgoException("Not supported !");
	}
}
