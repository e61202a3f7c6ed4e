/*
 * Evaluates select expressions for each input row and returns only distinct results.
 * createIterator runs the whole input through the compiled calcs into an order store sorted on
 * every output alias and detaches the input. It then walks the sorted rows and skips any row whose
 * values equal the one returned before it. The store is kept in a field so that realClose can
 * release it.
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
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.ArrayKey;

public class SelectDataSetWithDistinct extends AbstractDataSet {

	private Alias[] exprs;
	private boolean hasPreRowExpr;
	private Calc[] calcs;
	private OrderItem[] orderItems;
	private Store orderStore;

	public SelectDataSetWithDistinct(AbstractDataSet dataSet, Alias[] exprs, boolean hasPreRowExpr) {
		super("Select", dataSet);
		this.exprs = exprs;
		this.hasPreRowExpr = hasPreRowExpr;
		this.rowMeta = createTargetRowMeta();
	}
	
	private RowMeta buildRowMeta(){
		AbstractDataSet dataSet = getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] targetFields = new Field[exprs.length];
		// There is one order item per output alias, so the store sorts on all output columns and
		// equal rows end up next to each other.
		orderItems = new OrderItem[exprs.length];
		
		for (int i = 0; i < exprs.length; i++) {
			DataType dataType = exprs[i].getDataType();
			targetFields[i] = new Field(exprs[i].getAlias(), dataType);
			orderItems[i] =  new OrderItem(exprs[i].getAlias());
		}
		
		//check duplicate
		checkDuplicateName(targetFields);
		
		RowMeta result=new RowMeta(targetFields);

		CompileContext cc = new CompileContext(rowMeta, result);
		calcs = new Calc[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			calcs[i] = exprs[i].compile(cc);
		}
		return result;
	}

	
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
		orderStore = StoreFactory.createOrderStore(rowMeta, orderItems);
		final Iterator<Row> input = dataSet.innerIterator();
		final SettableArrayRow inputPreRow = new SettableArrayRow(rowMeta);
		orderStore.write(new InnerRowIterator() {
			public boolean _hasNext() {
				return input.hasNext();
			}

			public Row _next() {
				SettableArrayRow row = new SettableArrayRow(rowMeta);
				// inputPreRow holds the previous converted row in input order, before sorting, so
				// prior-row expressions see the input sequence.
				convertRow(row, calcs, input.next(), hasPreRowExpr ? inputPreRow : null);
				if (hasPreRowExpr) {
					for (int i = 0; i < row.size(); i++) {
						inputPreRow.setValue(i, row.get(i));
					}
				}
				return row;
			}
		});
		// By this point the write above has consumed the whole input into the store.
		detachInputs(true);

		return new MyIter(orderStore.getRowIterator());
	}
	
	
	class MyIter extends InnerRowIterator {

		private Iterator<Row> iter;
		private Row nextRow;
		private boolean hasNexted = false;
		private boolean eof = false;
		private ArrayKey tempArrKey;


		public MyIter(Iterator<Row> iter) {
			this.iter = iter;
		}

		/**
		 * Repeated _hasNext calls give the same answer without using up store rows, because
		 * hasNexted blocks another advance until _next runs.
		 */
		public boolean _hasNext() {
			if (!hasNexted)
				doNext();
			return !eof;
		}

		/**
		 * Returns the row prepared by _hasNext. That row comes from the store and may be
		 * overwritten by the following step.
		 */
		public Row _next() {
			hasNexted = false;
			return nextRow;
		}

		/**
		 * Copies the values out because the store may overwrite the row on every step. Keeping the row
		 * itself as the key would make every comparison equal.
		 */
		private ArrayKey toKey(Row row) {
			Object[] keys = new Object[rowMeta.getFieldCount()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = row.get(i);
			}
			return new ArrayKey(keys);
		}

		private void doNext() {
			hasNexted = true;
			if (eof)
				return;
			while (true) {
				if (!iter.hasNext()) {
					eof = true;
					return;
				}

				Row result = iter.next();
				// Null rows from the store iterator are skipped rather than compared.
				if (result == null) {
					continue;
				}
				
				ArrayKey arrayKey = toKey(result);
				// For example, the sorted results (1,x),(1,x),(2,y) come out as (1,x) and then
				// (2,y).
				if (!arrayKey.equals(tempArrKey)) {
					tempArrKey = arrayKey;
					nextRow = result;
					break;
				}
			}
		}
	}


	public void realClose() {
		if (orderStore != null)
			orderStore.close();
	}

	/**
	 * Fills the row in place: slot i gets the value of calc i for the input row, and preRow is
	 * null when no prior-row expression is present.
	 */
	private Row convertRow(SettableArrayRow row, Calc[] calcs, Row innerRow, Row preRow) {
		for (int i = 0; i < calcs.length; i++) {
			row.setValue(i, calcs[i].execute(innerRow, preRow));
		}
		return row;
	}

}
