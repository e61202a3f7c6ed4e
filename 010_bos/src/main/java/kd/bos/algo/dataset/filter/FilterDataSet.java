/*
 * Keeps only the rows of the input data set that pass a test, and leaves the row layout unchanged.
 * The test is either a FilterFunction or an expression, given as text with parameters or as a
 * parsed Expr. Each call to createIterator pulls rows from the input's inner iterator and returns
 * a look-ahead iterator that skips rows until one passes.
 */
package kd.bos.algo.dataset.filter;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class FilterDataSet extends AbstractDataSet {

	private String expression;
	private Map<String, Object> params;
	private Expr expr;
	private FilterFunction func;
	
	public FilterDataSet(AbstractDataSet dataSet, Expr expr) {
		super("Filter", dataSet);
		this.expr = expr;
		this.rowMeta = dataSet.getRowMeta();
	}

	public FilterDataSet(AbstractDataSet dataSet, String expr, Map<String, Object> params) {
		super("Filter", dataSet);
		this.expression = expr;
		this.params = params;
		this.rowMeta = dataSet.getRowMeta();
	}
	
	/**
	 * The function gets the input's row meta here, before any row is tested, so it can find fields
	 * by position.
	 */
	public FilterDataSet(AbstractDataSet dataSet, FilterFunction func){
		super("Filter", dataSet);
		this.func = func;
		this.rowMeta = dataSet.getRowMeta();
		func.setSourceRowMeta(rowMeta);
	}
	
	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		
		AbstractDataSet inner = getInput(0);
		final Iterator<Row> iter = inner.innerIterator();
		RowMeta rowMeta = inner.getRowMeta();
		
		// A FilterFunction takes priority: when one is set, the expression fields are never read.
		if (func != null) {
			return new InnerRowIterator() {
				private Row current;

				@Override
				public boolean _hasNext() {
					// A row buffered by an earlier _hasNext is kept, so repeated _hasNext calls do
					// not use up input rows.
					if (current != null)
						return true;
					while (iter.hasNext()) {
						Row r = iter.next();
						if (func.test(r)) {
							current = r;
							return true;
						}
					}
					return false;
				}

				@Override
				public Row _next() {
					// Returns the row that _hasNext buffered and clears the buffer. If no _hasNext
					// call came first, this returns null.
					Row result = current;
					current = null;
					return result;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
		
		// The text form is parsed against the input's row meta and parameters. A given Expr is
		// resolved against them instead. The result is written back to expr, so a later call
		// resolves the parsed tree.
		if (expr == null) {
			expr = new ExprParser(rowMeta, params).parse(expression);
		} else {
			expr = new ExprParser(rowMeta, params).resolve(expr);
		}
		
		final Calc calc = CalcCompiler.compile(rowMeta, expr);
		
		return new InnerRowIterator() {
			private Row current;
			
			@Override
			public boolean _hasNext() {
				if (current != null)
					return true;
				while(iter.hasNext()) {
					Row r = iter.next();
					if (filterRow(calc, r)) {
						current = r;
						return true;
					}
				}
				return false;
			}
			
			@Override
			public Row _next() {
				Row result = current;
				current = null;
				return result;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * The compiled expression must return a Boolean for each row. The method is protected so a
	 * subclass can change how the result is read.
	 */
	protected boolean filterRow(Calc calc, Row r) {
		return (Boolean) calc.execute(r, null);
	}
	
	@Override
	public final RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	public void realClose() {
	}

}
