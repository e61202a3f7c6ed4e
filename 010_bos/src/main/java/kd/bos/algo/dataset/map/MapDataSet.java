/*
 * Produces a data set whose rows are the MapFunction's output for each input row, using the
 * function's result row meta. The iterator reads the input lazily, one mapped row per next call.
 */
package kd.bos.algo.dataset.map;

import java.util.Iterator;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;

public class MapDataSet extends AbstractDataSet {
	
	private MapFunction fun;
	
	private RowMeta rowMeta;
	
	private SettableArrayRow sar;
	
	public MapDataSet(AbstractDataSet dataSet, MapFunction fun) {
		super("Map", dataSet);
		this.fun = fun;
		this.rowMeta = fun.getResultRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet inner = getInput(0);
		Iterator<Row> iter = inner.innerIterator();
		return new InnerRowIterator() {
			
			@Override
			protected boolean _hasNext() {
				return iter.hasNext();
			}
			
			@Override
			protected Row _next() {
				Object[] values = fun.map(iter.next());
				return getRow(values);
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * The same SettableArrayRow object is returned every time with its values overwritten. A row
	 * kept across next calls will change.
	 */
	private Row getRow(Object[] values) {
		if(sar == null){
			sar = new SettableArrayRow(rowMeta, values, false);
		}else{
			sar.setValues(values);
		}
		return sar;
	}

	@Override
	public void realClose() {
		
	}
}
