/*
 * Builds a target RowMeta from the given fields and, for each fieldRefs entry, records the input
 * field index both by position and by target alias. Each output row is a new MappedSelectRow over
 * one input row and these two shared index maps, so no expression is evaluated.
 */
package kd.bos.algo.dataset.select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.MappedSelectRow;

/**
 * Selects input fields by name, each under its target field's alias, without computing.
 */
public class SimpleSelectDataSet extends AbstractDataSet {

	private Map<String, Integer> fieldIndexMapper = new HashMap<>(4);
	private int[] fieldIndexIntMapper;

	public SimpleSelectDataSet(AbstractDataSet dataSet, String[] fieldRefs, Field[] targetFields) {
		super("Select", dataSet);
		HashSet<String> set = new HashSet<String>();
		// Aliases must be unique; otherwise the alias map would keep only the last index for a
		// repeated alias.
		for (Field f : targetFields) {
			if (!set.add(f.getAlias())) {
				throw new AlgoException("Duplicated field: " + f.getAlias());
			}
		}
		this.rowMeta = new RowMeta(targetFields);
		RowMeta rm = dataSet.getRowMeta();
		// fieldRefs and targetFields are paired by position: entry i of fieldRefs feeds target
		// field i.
		fieldIndexIntMapper = new int[fieldRefs.length];
		for (int i = 0; i < fieldRefs.length; i++) {
			int index = rm.getFieldIndex(fieldRefs[i]);
			fieldIndexIntMapper[i] = index;
			// The same input index is stored under the target alias, for lookups by name.
			fieldIndexMapper.put(targetFields[i].getAlias(), index);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		final Iterator<Row> iter = getInput(0).innerIterator();
		return new InnerRowIterator() {
			@Override
			protected boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			protected Row _next() {
				// A fresh wrapper is made for each row, so rows handed out earlier keep their own
				// input row.
				MappedSelectRow row = new MappedSelectRow(rowMeta, fieldIndexMapper, fieldIndexIntMapper);
				row.setRow(iter.next());
				return row;
			}
		};
	}

	@Override
	public void realClose() {
	}
}
