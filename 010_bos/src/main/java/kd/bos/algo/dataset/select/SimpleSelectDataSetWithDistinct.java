/*
 * Produces the distinct rows of a projection of its input. createIterator first sorts the input on
 * the source fields. The iterator then maps each sorted row onto the target fields through one
 * reused row view and skips any row whose target values all equal those of the row emitted just
 * before it. Duplicates are caught only when they sit next to each other, so the sort must happen
 * before iteration starts.
 */
package kd.bos.algo.dataset.select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.MappedSelectRow;
import kd.bos.algo.util.ArrayKey;

/**
 * Distinct select. The input is sorted on the mapped input fields so that equal rows sit next to each
 * other. Each row equal to the one before it is then dropped.
 */
public class SimpleSelectDataSetWithDistinct extends AbstractDataSet {
	private Map<String, Integer> fieldIndexMapper = new HashMap<>(4);
	/**
	 * Entry i holds the input column index of fieldRefs[i], so target field i reads that input
	 * column.
	 */
	private int[] fieldIndexIntMapper = null;
	private String[] orderFields;

	/**
	 * fieldRefs and targetFields are paired by position: target i takes its value from input field
	 * fieldRefs[i]. Target aliases must be unique.
	 */
	public SimpleSelectDataSetWithDistinct(AbstractDataSet dataSet, String[] fieldRefs, Field[] targetFields) {
		super("SimpleSelect", dataSet);
		checkDuplicateName(targetFields);
		this.rowMeta = new RowMeta(targetFields);
		RowMeta rm = dataSet.getRowMeta();
		orderFields = new String[targetFields.length];
		fieldIndexIntMapper = new int[fieldRefs.length];
		for (int i = 0; i < fieldRefs.length; i++) {
			orderFields[i] = fieldRefs[i];
			Field field = targetFields[i];
			String alias = field.getAlias();
			int index = rm.getFieldIndex(fieldRefs[i]);
			fieldIndexIntMapper[i] = index;
			fieldIndexMapper.put(alias, index);
		}
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	private void checkDuplicateName(Field[] targetFields) {
		HashSet<String> set = new HashSet<>();
		for (int i = 0; i < targetFields.length; i++) {
			if (!set.add(targetFields[i].getAlias()))
				throw new AlgoException("Duplicated field alias: " + targetFields[i].getAlias());
		}
	}

	private DataSet orderDataSet = null;

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		// Kept in a field so that realClose can close the sorted data set built here.
		orderDataSet = dataSet.orderBy(orderFields);
		return new MyIter(orderDataSet.iterator());
	}

	@Override
	public void realClose() {
		if (orderDataSet != null) {
			orderDataSet.close();
		}
	}

	class MyIter extends InnerRowIterator {

		private Iterator<Row> iter;
		private Row nextRow;
		private boolean hasNexted = false;
		private boolean eof = false;
		private ArrayKey tempArrKey;
		private MappedSelectRow cursor;

		public MyIter(Iterator<Row> iter) {
			this.iter = iter;
			this.cursor = new MappedSelectRow(getRowMeta(), fieldIndexMapper, fieldIndexIntMapper);
		}

		/**
		 * Reads ahead at most once per _next call, so repeated _hasNext calls do not skip rows.
		 */
		@Override
		public boolean _hasNext() {
			if (!hasNexted)
				doNext();
			return !eof;
		}

		@Override
		public Row _next() {
			hasNexted = false;
			// The row returned is the shared cursor, so its values change on the next advance.
			return nextRow;
		}
		
		private ArrayKey toKey(Row row) {
			// The key covers every target field. For example, sorted rows (1,x),(1,x),(2,y) give
			// keys [1,x],[1,x],[2,y], and only the first and third rows are emitted.
			Object[] keys = new Object[rowMeta.getFieldCount()];
			for(int i = 0; i < keys.length; i++) {
				keys[i] = row.get(i);
			}
			return new ArrayKey(keys);
		}

		private void doNext() {
			hasNexted = true;
			if (eof)
				return;
			while (iter.hasNext()) {
				Row row = iter.next();
				cursor.setRow(row);
				ArrayKey arrayKey = toKey(cursor);
				// tempArrKey is null before the first row, so the first row is always kept.
				if (!arrayKey.equals(tempArrKey)) {
					tempArrKey = arrayKey;
					nextRow = cursor;
					return;
				}
			}
			this.eof = true;
		}
	}
}
