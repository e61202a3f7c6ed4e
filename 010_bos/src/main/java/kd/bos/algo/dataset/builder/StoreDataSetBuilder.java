/*
 * Collects rows into a Store that StoreFactory creates for the given RowMeta. build then wraps
 * that store, together with the Environment, as a StoreDataSet. Rows go in through append and come
 * out only through the DataSet that build returns.
 */
package kd.bos.algo.dataset.builder;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreDataSet;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.env.Environment;

public class StoreDataSetBuilder implements DataSetBuilder {
	private RowMeta rowMeta;

	private Environment env;

	private Store store;

	public StoreDataSetBuilder(Environment env, RowMeta rowMeta) {
		this.env = env;
		this.rowMeta = rowMeta;
		store = StoreFactory.createDataSetBackStore(rowMeta);
	}

	@Override
	public void append(Object[] values) {
		store.write(RowFactory.createRow(rowMeta, values));
	}

	@Override
	public void append(Row row) {
		store.write(row);
	}

	@Override
	public DataSet build() {
		return new StoreDataSet(env, store);
	}
}
