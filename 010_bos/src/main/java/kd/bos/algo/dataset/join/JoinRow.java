/*
 * A joined row whose values are computed on each `get`. Indexes below the left calc count run left
 * calcs; higher indexes run right calcs at the index minus that count. Each calc receives both
 * source rows.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.sql.tree.calc.Calc;

public class JoinRow extends AbstractRow {

	private AbstractRow leftRow;
	private AbstractRow rightRow;
	private int leftSize;
	private int rightSize;
	private RowMeta rowMeta;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;

	public JoinRow(RowMeta rowMeta, Calc[] leftCalcs, Calc[] rightCalcs, AbstractRow leftRow,
			AbstractRow rightRow) {
		this.rowMeta = rowMeta;
		this.leftCalcs = leftCalcs;
		this.rightCalcs = rightCalcs;
		this.leftRow = leftRow;
		this.rightRow = rightRow;
		this.leftSize = leftCalcs.length;
		this.rightSize = rightCalcs.length;
	}

	@Override
	public int size() {
		return leftSize + rightSize;
	}

	@Override
	public Object get(int index) {
		// With 3 left calcs and 2 right calcs, index 4 runs `rightCalcs[1]`, and `size()` is 5.
		if (index < leftSize) {
			return getLeft(index);
		} else {
			return getRight(index - leftSize);
		}
	}

	private final Object getLeft(int index) {
		return leftCalcs[index].execute(leftRow, rightRow);
	}

	private final Object getRight(int index) {
		// When no right row is present, every right-side column reads as null and no right calc
		// runs.
		if (rightRow == null) {
			return null;
		}
		return rightCalcs[index].execute(leftRow, rightRow);
	}

	@Override
	public Object[] values() {
		// The values array is filled through the inherited conversion, which presumably calls
		// `get` per index.
		return defaultConvertValues();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
