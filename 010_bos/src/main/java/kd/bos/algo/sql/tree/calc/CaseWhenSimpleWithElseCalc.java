/*
 * Computes the CASE operand once per row and compares it with each WHEN value in order using
 * compareTo. It returns the result of the first match. When nothing matches, it evaluates and
 * returns the ELSE calculator.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Case V When C1 Then R1,...,Cn Then Rn Else e End
 */
public final class CaseWhenSimpleWithElseCalc extends Calc {

	private Calc valueCalc;
	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private Calc elseCalc;
	private int length;

	public CaseWhenSimpleWithElseCalc(Expr expr, Calc valueCalc, Calc[] conditionCalcs,
			Calc[] resultCalcs, Calc elseCalc) {
		super(expr);
		this.valueCalc = valueCalc;
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		this.elseCalc = elseCalc;
		this.length = conditionCalcs.length;
	}

	/**
	 * Two nulls count as equal, so a null operand matches a null WHEN value. A single null against
	 * a non-null value never matches.
	 */
	private boolean equals(Object value, Object condition) {
		if (value == null) {
			return condition == null;
		}
		if (condition == null) {
			return false;
		}

		if (value instanceof Comparable) {
			try {
				// A match means compareTo returned 0, so BigDecimal 2.50 matches 2.5. Integer 2
				// against Long 2 throws, because Integer.compareTo accepts only an Integer, and
				// the error is reported as an AlgoException.
				return ((Comparable) value).compareTo((Comparable) condition) == 0;
			} catch (Throwable t) {
				throw wrapException(
						String.format("Can't compare %s with %s", value.toString(), condition.toString()));
			}
		} else {
			throw wrapException(
					String.format("Can't compare %s with %s, not comparable", value.toString(), condition.toString()));
		}
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		Object value = valueCalc.execute(row1, row2);
		for (int i = 0; i < length; i++) {
			Object c = conditionCalcs[i].execute(row1, row2);
			if (equals(value, c)) {
				return resultCalcs[i].execute(row1, row2);
			}
		}
		// Reached when no WHEN value equals the operand, including a null operand when no WHEN
		// value is null. elseCalc must be non-null.
		return elseCalc.execute(row1, row2);
	}
}
