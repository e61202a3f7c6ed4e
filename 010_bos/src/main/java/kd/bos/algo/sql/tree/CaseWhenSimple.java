/*
 * Represents a simple CASE (CASE value WHEN match THEN result ... [ELSE result] END). Children are
 * laid out as the tested value, then the WHEN clauses, then the optional ELSE, and every input
 * type is AnyType. The result type comes from CaseWhenTypes. compile turns the value, each
 * clause's match and result, and the ELSE into calcs for one of two calc classes.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenSimple extends Expr {
	private boolean hasElse;
	private CaseWhenClause[] whenClauses;
	
	public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr,  CaseWhenClause[] whenClauses) {
		// concatExprs puts the value at index 0 ahead of the clauses, so the input types need one
		// more slot than there are clauses.
		super(location, concatExprs(valueExpr, whenClauses), 
				repeatDataTypes(AnyType.instance, whenClauses.length + 1));
		this.whenClauses = whenClauses;
	}
	
	public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr, CaseWhenClause[] whenClauses, Expr elseExpr) {
		// Two extra slots: the value first and the ELSE last.
		super(location, concatExprs(valueExpr, whenClauses, elseExpr),
				repeatDataTypes(AnyType.instance, whenClauses.length + 2));
		this.whenClauses = whenClauses;
		this.hasElse = true;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSimple(this, context);
	}

	@Override
	public DataType createDataType() {
		return CaseWhenTypes.guessDataType(this, whenClauses, hasElse);
	}

	@Override
	public String sql() {
		StringBuilder sql = new StringBuilder("CASE ");
		sql.append(children[0].sql());
		// Skips the value at index 0 and the trailing ELSE; e.g. three clauses with ELSE give five
		// children, so length is 3 and the clauses sit at indices 1 to 3.
		int length = hasElse ? children.length - 2 : children.length - 1;
		for (int i = 0; i < length; i++) {
			sql.append(" ").append(children[i + 1].sql());
		}
		if (hasElse) {
			sql.append(" ELSE ").append(children[children.length - 1].sql());
		}
		sql.append(" END");
		return sql.toString();
	}
	
	public boolean hasElse() {
		return hasElse;
	}

	@Override
	public Calc compile(CompileContext context) {
		int length = hasElse ? children.length - 2 : children.length - 1;
		Calc[] conditionCalcs = new Calc[length];
		Calc[] resultCalcs = new Calc[length];
		// The tested value is compiled once and handed to the calc together with the per-clause
		// match and result calcs, which pair up by index.
		Calc valueCalc = children[0].compile(context);
		for (int i=0; i<length; i++) {
			CaseWhenClause clause = (CaseWhenClause)children[i+1];
			conditionCalcs[i] = clause.getConditionExpr().compile(context);
			resultCalcs[i] = clause.getResultExpr().compile(context);
		}
		
		if (hasElse) {
			Calc elseCalc = children[children.length - 1].compile(context);
			return new CaseWhenSimpleWithElseCalc(this, valueCalc, conditionCalcs, resultCalcs, elseCalc);
		}
		
		return new CaseWhenSimpleCalc(this, valueCalc, conditionCalcs, resultCalcs);
	}
}
