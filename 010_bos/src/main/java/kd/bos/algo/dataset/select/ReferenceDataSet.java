/*
 * Passes its single input's rows through untouched: the meta is the input's and the iterator is
 * the input's inner iterator.
 */
package kd.bos.algo.dataset.select;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * The input's rows unchanged, for a select of exactly the input's fields.
 */
public class ReferenceDataSet extends AbstractDataSet {

	public ReferenceDataSet(AbstractDataSet dataSet) {
		super("Reference", dataSet);
		this.rowMeta = dataSet.getRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		return getInput(0).innerIterator();
	}

	/**
	 * Nothing of its own to release; the rows belong to the input.
	 */
	@Override
	public void realClose() {
	}
}
