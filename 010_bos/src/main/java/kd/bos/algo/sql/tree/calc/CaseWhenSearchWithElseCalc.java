/*
 * Performs the same first-match search as the plain searched CASE. When no condition is true, it
 * evaluates and returns the ELSE calculator instead of null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Case When C1 Then V1,...,Cn Then Vn Else e End
 */
public final class CaseWhenSearchWithElseCalc extends Calc {

	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private Calc elseCalc;
	private int length;

	public CaseWhenSearchWithElseCalc(Expr expr, Calc[] conditionCalcs, Calc[] resultCalcs,
			Calc elseCalc) {
		super(expr);
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		this.elseCalc = elseCalc;
		this.length = conditionCalcs.length;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		for (int i = 0; i < length; i++) {
			Boolean c = (Boolean) conditionCalcs[i].execute(row1, row2);
			// A null condition is skipped like false, so a row whose conditions are all null falls
			// through to the ELSE branch.
			if (c != null && c) {
				return resultCalcs[i].execute(row1, row2);
			}
		}
		// elseCalc must be non-null, because it is called unconditionally here.
		return elseCalc.execute(row1, row2);
	}
}
