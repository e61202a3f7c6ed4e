/*
 * Computes one output row per input row by running compiled expressions. The constructor builds
 * the output fields from the aliases, rejects duplicate aliases and compiles each expression
 * against the input and output metadata. createIterator then evaluates those calcs for each row
 * into one reused row, and also passes the previous output row when prior-row expressions are
 * present.
 */
package kd.bos.algo.dataset.select;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class SelectDataSet extends AbstractDataSet {

	private Alias[] exprs;
	private boolean hasPreRowExpr;
	private Calc[] calcs;
	private SettableArrayRow cacheRow;
	private RowMeta innerRowMeta;

	public SelectDataSet(AbstractDataSet dataSet, Alias[] exprs, boolean hasPreRowExpr) {
		super("Select", dataSet);
		this.exprs = exprs;
		this.hasPreRowExpr = hasPreRowExpr;
		this.innerRowMeta = dataSet.getRowMeta();
		this.rowMeta = createTargetRowMeta();
	}
	
	private RowMeta buildRowMeta(){
		AbstractDataSet dataSet = getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] targetFields = new Field[exprs.length];

		for (int i = 0; i < exprs.length; i++) {
			DataType dataType = exprs[i].getDataType();
			targetFields[i] = new Field(exprs[i].getAlias(), dataType);
		}
		
		//check duplicate
		checkDuplicateName(targetFields);
		
		RowMeta result=new RowMeta(targetFields);

		// Iteration depends on these calcs, and buildRowMeta, reached from the constructor, is
		// where they are set.
		CompileContext cc = new CompileContext(rowMeta, result);
		calcs = new Calc[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			calcs[i] = exprs[i].compile(cc);
		}
		return result;
	}

	
	/**
	 * Aliases are compared with case, so "a" and "A" are both accepted.
	 */
	private void checkDuplicateName(Field[] targetFields) {
		HashSet<String> set=new HashSet<String>();
		for (int i = 0; i < targetFields.length; i++) {
			if(!set.add(targetFields[i].getAlias())){
				throw new AlgoException("Duplicated field: "+targetFields[i].getAlias());
			}
		}
	}

	public final RowMeta createTargetRowMeta() {
		return buildRowMeta();
	}

	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		final Iterator<Row> iter = dataSet.innerIterator();

		cacheRow = new SettableArrayRow(rowMeta);

		final SettableArrayRow preRow = new SettableArrayRow(rowMeta);

		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			public Row _next() {
				Row row = iter.next();
				// The same cacheRow is refilled for every input row, so a returned row stays valid
				// only until the next call.
				Row result = convertRow(cacheRow, calcs, innerRowMeta, row, hasPreRowExpr ? preRow : null, rowMeta);
				if (hasPreRowExpr) {
					// The values are copied instead of sharing cacheRow, because the next
					// convertRow overwrites cacheRow slot by slot while its calcs still read
					// preRow.
					for (int i = 0; i < cacheRow.size(); i++) {
						preRow.setValue(i, cacheRow.get(i));
					}
				}
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}

	public void realClose() {
	}

	private Row convertRow(SettableArrayRow row, Calc[] calcs, RowMeta innerRowMeta, Row innerRow, Row preRow,
			RowMeta targetRowType) {
		for (int i = 0; i < calcs.length; i++) {
			row.setValue(i, calcs[i].execute(innerRow, preRow));
		}
		return row;
	}

}
