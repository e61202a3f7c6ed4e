/*
 * Drops the named fields from the input's row metadata, matching aliases without regard to case,
 * and keeps the remaining fields in their original order. The constructor builds the target
 * RowMeta together with two mappings from each kept field to its input position. Each input row is
 * then wrapped in one shared MappedSelectRow cursor that reads values through those positions.
 */
package kd.bos.algo.dataset.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.MappedSelectRow;

public class RemoveFieldsDataSet extends AbstractDataSet {
	private String[] removeFields;
	/**
	 * 保留字段别名到原索引的映射，供MappedSelectRow使用。
	 */
	private Map<String, Integer> fieldIndexMap = new HashMap(4);

	/**
	 * 索引映像
	 */
	private int[] fieldIndexIntMapper = null;

	public RemoveFieldsDataSet(AbstractDataSet dataSet, String[] fields) {
		super("Remove", dataSet);
		this.removeFields = fields;
		// This must be allocated before createTargetRowMeta fills it. It is sized for all input
		// fields and trimmed to the kept fields afterwards.
		fieldIndexIntMapper = new int[dataSet.getRowMeta().getFieldCount()];

		this.rowMeta = createTargetRowMeta();
		// Cuts the mapper down to the number of kept fields; with inputs a,b,c and b removed, it
		// becomes [0,2].
		fieldIndexIntMapper = Arrays.copyOf(fieldIndexIntMapper, this.rowMeta.getFieldCount());
	}
	
	public final RowMeta createTargetRowMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		ArrayList<Field> targetFields = new ArrayList();
		HashSet<String> set = new HashSet();
		for (String alias : removeFields) {
			// Both sides are lower-cased, so removing "Name" also drops a field aliased "NAME".
			set.add(alias.toLowerCase());
		}
		int intIndexPos = 0;
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			Field field = rowMeta.getField(i);
			if (!set.contains(field.getAlias().toLowerCase())) {
				targetFields.add(field);
				fieldIndexMap.put(field.getAlias(), Integer.valueOf(i));
				fieldIndexIntMapper[(intIndexPos++)] = i;
			}
		}
		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}
	
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		Iterator<Row> iter = dataSet.innerIterator();
		// One cursor is reused for every row, so a row held by a caller changes on the next call
		// to _next.
		final MappedSelectRow cursor = new MappedSelectRow(getRowMeta(), this.fieldIndexMap, this.fieldIndexIntMapper);
		return new InnerRowIterator() {
			public boolean _hasNext() {
				return iter.hasNext();
			}

			public Row _next() {
				Row row = iter.next();

				cursor.setRow(row);

				return cursor;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void realClose() {
	}
}
