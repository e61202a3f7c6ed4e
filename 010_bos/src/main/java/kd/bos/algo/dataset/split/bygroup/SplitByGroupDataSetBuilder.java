/*
 * Splits a data set into one data set per distinct combination of group field values. The input is
 * read once. Each row's group values are joined into a text key that finds or creates that group's
 * builder. split then builds every group. The input is closed once it has been fully read.
 */
package kd.bos.algo.dataset.split.bygroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;

public class SplitByGroupDataSetBuilder {

	private String[] groupFields;
	private RowMeta rowMeta;
	private AbstractDataSet dataSet;

	public SplitByGroupDataSetBuilder(AbstractDataSet dataSet, String[] groupFields) {
		this.groupFields = groupFields;
		this.rowMeta = dataSet.getRowMeta();
		this.dataSet = dataSet;
	}

	public DataSet[] split() {
		Map<String, DataSetBuilder> builderMap = buildDataSetBuilders(groupFields);
		DataSet[] dataSets = new DataSet[builderMap.size()];
		Iterator<Map.Entry<String, DataSetBuilder>> iterator = builderMap.entrySet().iterator();
		int i = 0;
		while (iterator.hasNext()) {
			// Result order follows HashMap iteration, not the order in which groups first appear
			// in the input.
			dataSets[i] = iterator.next().getValue().build();
			i++;
		}
		return dataSets;
	}

	private Map<String, DataSetBuilder> buildDataSetBuilders(String[] groupFields) {
		Map<String,DataSetBuilder> builderMap = new HashMap<>();
		if (dataSet == null) {
			return builderMap;
		}
		int maxSize = AlgoConfiguration.SPLIT_BYGROUP_MAXSIZE.getInt();
		DataSetBuilder dataSetBuilder;
		DataSetBuilder tempDataSetBuilder;
		Algo algo = dataSet.getEnvironment();
		StringBuilder builder = new StringBuilder();
		while (dataSet.hasNext()) {
			Row next = dataSet.next();
			for (String field : groupFields) {
				// Each value is appended in its string form followed by a backtick, so a=1, b=x
				// gives the key "1`x`".
				builder.append(next.get(field)).append("`");
			}
			String key = builder.toString();
			tempDataSetBuilder = builderMap.get(key);
			if(tempDataSetBuilder != null) {
				dataSetBuilder = tempDataSetBuilder;
				dataSetBuilder.append(next);
			}else {
				dataSetBuilder = algo.createDataSetBuilder(rowMeta);
				builderMap.put(key, dataSetBuilder);
				dataSetBuilder.append(next);
			}
			// Clears the shared StringBuilder so the next row's key starts empty.
			builder.delete(0, builder.length());
			// Checked after each row, so up to maxSize groups are allowed and the first new group
			// beyond that throws.
			if (builderMap.size() > maxSize) {
				throw new AlgoException("splitByGroup exceed max group size:" + maxSize);
			}
		}
		if (dataSet != null) {
			dataSet.close();
		}
		return builderMap;
	}

}
