/*
 * Dataset that exposes an existing store and takes its row metadata from that store. It creates no
 * row iterator of its own and releases nothing in realClose.
 */
package kd.bos.algo.dataset.store;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

public class StoreDataSet extends AbstractDataSet {

	public StoreDataSet(Environment environment, Store store) {
		super("Store", environment, store);
		
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	protected final RowMeta createTargetRowMeta() {
		return store.getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		throw new AlgoException("Not supported !");
	}

	@Override
	public void realClose() {
		
	}

}
