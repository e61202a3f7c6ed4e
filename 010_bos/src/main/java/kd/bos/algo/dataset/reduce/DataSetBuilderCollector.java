/*
 * Adapts a DataSetBuilder to the Collector interface: each collected array is appended as a row,
 * and getResultDataSet builds a data set from the appended rows.
 */
package kd.bos.algo.dataset.reduce;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;

public class DataSetBuilderCollector implements Collector {
	
	private DataSetBuilder dataSetBuilder;
	
	public DataSetBuilderCollector(DataSetBuilder dataSetBuilder) {
		this.dataSetBuilder = dataSetBuilder;
	}
	
	@Override
	public void collect(Object[] value) {
		dataSetBuilder.append(value);
	}
	
	public DataSet getResultDataSet() {
		return dataSetBuilder.build();
	}
}
