/*
 * Represents a searched CASE (CASE WHEN cond THEN value ... [ELSE value] END) as an expression
 * whose children are the WHEN clauses followed, when present, by the ELSE expression. The result
 * type is worked out by CaseWhenTypes from the clause results and the ELSE. compile splits each
 * clause into a condition calc and a result calc, then picks one of two calc classes depending on
 * whether an ELSE exists.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenSearch extends Expr {
	private boolean hasElse;
	/**
	 * Kept apart from children so type guessing can read the clauses without the trailing ELSE.
	 */
	private CaseWhenClause[] whenClauses;
	
	public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses) {
		super(location, whenClauses, repeatDataTypes(AnyType.instance, whenClauses.length));
		this.whenClauses = whenClauses;
	}
	public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses, Expr elseExpr ) {
		super(location, concatExprs(whenClauses, elseExpr), repeatDataTypes(AnyType.instance, whenClauses.length + 1));
		this.whenClauses = whenClauses;
		this.hasElse = true;
	}
	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSearch(this, context);
	}
	@Override
	public DataType createDataType() {
		return CaseWhenTypes.guessDataType(this, whenClauses, hasElse);
	}
	@Override
	public String sql() {
		StringBuilder sql = new StringBuilder("CASE ");
		// The ELSE, when present, is always the last child, so it is left out of the clause loop;
		// e.g. two clauses plus ELSE give three children and a loop length of two.
		int length = hasElse ? children.length - 1 : children.length;
		for (int i = 0; i < length; i++) {
			sql.append(" ").append(children[i].sql());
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
		int length = hasElse ? children.length - 1 : children.length;
		Calc[] conditionCalcs = new Calc[length];
		Calc[] resultCalcs = new Calc[length];
		for (int i=0; i<length; i++) {
			// Condition and result are compiled straight from the clause's own children, so the
			// clause's compile, which throws, is never reached; conditionCalcs[i] and
			// resultCalcs[i] pair up by index.
			CaseWhenClause clause = (CaseWhenClause)children[i];
			conditionCalcs[i] = clause.getConditionExpr().compile(context);
			resultCalcs[i] = clause.getResultExpr().compile(context);
		}
		
		if (hasElse) {
			Calc elseCalc = children[children.length - 1].compile(context);
			return new CaseWhenSearchWithElseCalc(this, conditionCalcs, resultCalcs, elseCalc);
		}
		
		return new CaseWhenSearchCalc(this, conditionCalcs, resultCalcs);
	}
}
