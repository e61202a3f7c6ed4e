/*
 * Evaluates searched CASE branches in order and returns the result of the first condition that is
 * exactly TRUE. If none match, the result is null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Case When C1 Then V1,...,Cn Then Vn End
 */
public final class CaseWhenSearchCalc extends Calc {

	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private int length;

	public CaseWhenSearchCalc(Expr expr, Calc[] conditionCalcs, Calc[] resultCalcs) {
		super(expr);
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		// length is taken from conditionCalcs, so resultCalcs must be at least that long.
		this.length = conditionCalcs.length;
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		for (int i = 0; i < length; i++) {
			// A null condition counts as unmatched, and a non-Boolean condition fails the cast.
			// Once a branch matches, the later conditions are not evaluated.
			Boolean c = (Boolean) conditionCalcs[i].execute(row1, row2);
			if (Boolean.TRUE.equals(c)) {
				return resultCalcs[i].execute(row1, row2);
			}
		}
		return null;
	}
}
