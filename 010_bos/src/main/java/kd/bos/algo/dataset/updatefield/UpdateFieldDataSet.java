/*
 * Replaces the values of named columns of one input dataset with the results of compiled
 * expressions, and passes all other columns through. The constructor parses and compiles each
 * expression against the input row meta and records each target alias with the expression's result
 * type. createTargetRowMeta walks the input columns in order, swaps in the new type where an alias
 * matches, and fills the column-to-expression index map. Each input row is then wrapped in an
 * UpdateFieldsRow together with the calcs and that map, which stays null until createTargetRowMeta
 * has run.
 */
package kd.bos.algo.dataset.updatefield;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.UpdateFieldsRow;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class UpdateFieldDataSet extends AbstractDataSet {
	// inner expr, inner field alias
	private String[] exprs;
	// alias of the field
	private String[] fields;
	// exprs -> calcs
	private Calc[] calcs;
	// target field index -> index of the updating expr
	private Map<Integer, Integer> map;
	// fields -> fields
	private Field newFields[];
	
	public UpdateFieldDataSet(AbstractDataSet inner, String[] fields, String[] exprs) {
		this("UpdateField", inner, fields, exprs);
	}

	public UpdateFieldDataSet(String dataSetName, AbstractDataSet inner, String[] fields, String[] exprs) {
		super(dataSetName, inner);		
		// fields and exprs are paired by position, so unequal lengths are rejected before anything
		// is parsed.
		if (fields.length != exprs.length) throw AlgoException.create("Params error: fields,exprs length must be same");
		this.fields = fields;
		this.exprs = exprs;
		init();
	}
	
	private void init() {
		// Expressions are parsed against the input's columns, so they read values from before the
		// update.
		RowMeta rowMeta = getInput(0).getRowMeta();
		ExprParser parser = new ExprParser(rowMeta);
		calcs = new Calc[exprs.length];
		newFields = new Field[exprs.length];
		Expr newExpr = null;
		for (int i = 0; i < exprs.length; i++) {
			newExpr = parser.parse(exprs[i]);
			calcs[i] = CalcCompiler.compile(rowMeta, newExpr);
			DataType dataType = newExpr.getDataType();
			// Nothing here checks that the alias exists in the input; that match happens only in
			// createTargetRowMeta.
			newFields[i] = new Field(fields[i], dataType);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		RowMeta rowMeta = getInput(0).getRowMeta();
		Field[] fields = rowMeta.getFields();
		Field[] retFields = new Field[fields.length];
		DataType dataType = null;
		String alias = null;
		// The map is built as a side effect of creating the meta.
		map = new HashMap<>(this.fields.length);
		for (int i = 0; i < fields.length; i++) {
			dataType = fields[i].getDataType();
			alias = fields[i].getAlias();
			// The break keeps the first match, so for duplicate aliases, e.g. fields {"a","a"},
			// column a maps to expression 0 only.
			for (int j = 0; j < newFields.length; j++) {
				if (newFields[j].getAlias().equals(alias)) {
					dataType = newFields[j].getDataType();
					map.put(i, j);
					break;
				}
			}
			// Column count and order follow the input; an alias that names no input column adds no
			// column.
			retFields[i] = new Field(alias, dataType);	
		}
		return new RowMeta(retFields);
	}
	
	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		return new MyIter();
	}
	
	class MyIter extends InnerRowIterator {
		private Iterator<Row> inner;
		private RowMeta rowMeta;
		public MyIter() {
			inner = UpdateFieldDataSet.this.getInput(0).innerIterator();
			rowMeta = UpdateFieldDataSet.this.getRowMeta();
		}
		
		@Override
		public boolean _hasNext() {
			return inner.hasNext();
		}

		@Override
		public Row _next() {
			Row innerRow = inner.next();
			// Each input row is wrapped with the target meta, the compiled calcs and the index
			// map.
			return new UpdateFieldsRow(rowMeta, innerRow, calcs, map);
		}
	}
	
	@Override
	public void realClose() {
		
	}
}
