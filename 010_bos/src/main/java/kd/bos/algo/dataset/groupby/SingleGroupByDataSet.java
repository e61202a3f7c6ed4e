/*
 * Aggregates the whole input into one row without group columns. buildMeta compiles the aggregate
 * expressions and builds the output meta from their aliases, in order. createIterator returns an
 * empty iterator when the input has no rows. Otherwise it returns an iterator that yields exactly
 * one row, which nextGroup computes on the first _next by draining the input.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class SingleGroupByDataSet extends AbstractDataSet {

	private GroupbyInfo info;
	private Aggregator[] aggregators;
	/**
	 * Input iterator opened by createIterator and consumed by nextGroup.
	 */
	private Iterator<Row> iter;
	private Calc[] aggCalcs;

	public SingleGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("SingleGroupBy", dataSet);
		this.info = info;
		buildMeta();
	}

	/* (non-Javadoc)
	 * @see kd.bos.algo.dataset.AbstractDataSet#createTargetRowMeta()
	 */
	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	/* (non-Javadoc)
	 * @see kd.bos.algo.dataset.AbstractDataSet#createIterator()
	 */
	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		iter = dataSet.innerIterator();
		// An empty input yields no row at all, rather than one row of empty aggregates.
		if (!iter.hasNext()) {
			return InnerRowIterator.EMPTY;
		} else {
			return new InnerRowIterator() {
				
				// Limits the iterator to a single row; a second _next throws
				// NoSuchElementException.
				private boolean nexted = false;

				@Override
				public boolean _hasNext() {
					return !nexted;
				}

				@Override
				public Row _next() {
					if (nexted) {
						throw new NoSuchElementException();
					}
					// Computed lazily on the first _next; this drains iter completely.
					Row next = SingleGroupByDataSet.this.nextGroup();
					nexted = true;
					return next;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
				
			};
			
		}
	}

	private void buildMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta innerRowType = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(innerRowType);
		// 聚集字段可以重复
		Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
		aggCalcs = CalcCompiler.compile(innerRowType, aggAliasExprs);
		ArrayList<Field> targetFields = new ArrayList<Field>();
		aggregators = new Aggregator[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			// Each alias wraps an aggregate expression, and its type becomes the output field's
			// type.
			IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
			aggregators[i] = AggregatorUtils.getAggregator(aggExpr);
			// 获取到字段的别名
			String alias = aggAliasExprs[i].getAlias();
			DataType dataType = aggExpr.getDataType();
			Field targetField = new Field(alias, dataType);
			targetFields.add(targetField);
		}
		// Only aggregate fields appear, in the same order as aggCalcs and aggregators.
		rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}
	
	public Row nextGroup() {
		// Every slot starts null, so each aggregator's first appendValue receives null state.
		Object[] aggValues = new Object[aggregators.length];
		while (true) {
			if (!iter.hasNext()) {
				break;
			}

			Row row = iter.next();
			for (int i = 0; i < aggregators.length; i++) {
				Object v = aggCalcs[i].execute(row, null);
				aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
			}
		}
		Row targetRow = makeTargetRow(aggValues);
		return targetRow;
	}
	
	private Row makeTargetRow(Object[] aggValues) {
		Object[] values = new Object[aggValues.length];
		for(int i = 0; i < aggValues.length; i++) {
			// Converts each accumulated state into its final output value.
			values[i] = aggregators[i].getValue(aggValues[i]);
		}
		return RowFactory.createRow(rowMeta, values);
	}
	
	

	/* (non-Javadoc)
	 * @see kd.bos.algo.dataset.AbstractDataSet#realClose()
	 */
	@Override
	public void realClose() {
	}

}
