/*
 * Splits one data set into several by filter expressions. split checks the bucket count against
 * the configured limit, creates one builder per bucket and compiles each filter against the input
 * row meta. It then reads the input once, appends each row to every bucket whose filter holds,
 * builds the results and closes the input.
 */
package kd.bos.algo.dataset.split.byfilter;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class SplitByFilterDataSetBuilder {

	private String[] filterExprs;
	private boolean includeOthers;
	private RowMeta rowMeta;
	private AbstractDataSet dataSet;

	public SplitByFilterDataSetBuilder(AbstractDataSet dataSet, String[] filterExprs, boolean includeOthers) {
		this.filterExprs = filterExprs;
		this.includeOthers = includeOthers;
		this.rowMeta = dataSet.getRowMeta();
		this.dataSet = dataSet;
	}

	public DataSet[] split() {
		int maxSize = AlgoConfiguration.SPLIT_BYFILTER_MAXSIZE.getInt();
		// With includeOthers, one extra bucket at the end takes the rows that no filter matched,
		// so 3 filters give 4 buckets.
		int size = includeOthers ? filterExprs.length + 1 : filterExprs.length;
		if (size > maxSize) {
			throw new AlgoException("splitByFilter exceed max group size:" + maxSize);
		}
		DataSetBuilder[] builders = buildDataSetBuilders(size);
		Calc[] calcs = buildCalcs(filterExprs);
		return buildDataSets(size, filterExprs, builders, calcs, includeOthers);
	}

	private DataSetBuilder[] buildDataSetBuilders(int size) {
		DataSetBuilder[] builders = new DataSetBuilder[size];
		Algo algo = dataSet.getEnvironment();
		for (int i = 0; i < size; i++) {
			builders[i] = algo.createDataSetBuilder(rowMeta);
		}
		return builders;
	}
	
	private Calc[] buildCalcs(String[] filterExprs){
		Calc[] calcs = new Calc[filterExprs.length];
		for (int i = 0; i < filterExprs.length; i++) {
			// Each filter is parsed and compiled once here rather than once per row.
			Expr expr = new ExprParser(rowMeta, null).parse(filterExprs[i]);
			calcs[i] = CalcCompiler.compile(rowMeta, expr);
		}
		return calcs;
	}

	private DataSet[] buildDataSets(int size, String[] filterExprs, DataSetBuilder[] builders, Calc[] calcs,
			boolean includeOthers) {
		if (dataSet == null) {
			return new DataSet[size];
		}
		while (dataSet.hasNext()) {
			Row next = dataSet.next();
			boolean allNotContain = true;
			for (int i = 0; i < filterExprs.length; i++) {
				// Filters are not exclusive. With filters "a>1" and "a>5", a row with a=7 goes to
				// buckets 0 and 1, while a=0 goes only to the others bucket. Each compiled filter
				// must yield a Boolean.
				if ((Boolean) calcs[i].execute(next, null)) {
					builders[i].append(next);
					allNotContain = false;
				}
			}
			if (includeOthers && allNotContain) {
				builders[size - 1].append(next);
			}
		}
		// Output index i matches filterExprs[i], with the others bucket last.
		DataSet[] dataSets = new DataSet[size];
		for (int i = 0; i < builders.length; i++) {
			dataSets[i] = builders[i].build();
		}
		if (dataSet != null) {
			dataSet.close();
		}
		return dataSets;
	}

}
