/*
 * Produces every pairing of a left-input row with a right-input row. createTargetRowMeta parses
 * and compiles the builder's left and right field expressions against each input's row meta. It
 * fills leftCalcs and rightCalcs, which makeTargetRow hands to each CrossJoinRow, so it must run
 * before any row is built. The iterator copies the whole right input into a store once, then
 * replays that store from the start for each left row. The store sits in an outer-class field so
 * realClose can release it.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class JvmCrossJoinDataSet extends AbstractDataSet {
	private JoinDataSetBuilder builder;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;
	
	public JvmCrossJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("CrossJoin", leftDataSet.getEnvironment(), Lists.newArrayList(leftDataSet, rightDataSet));
		this.builder = builder;
	}
	@Override
	protected RowMeta createTargetRowMeta() {
		String[] leftFields=builder.getLeftFields();
		String[] rightFields=builder.getRightFields();
		// A null right field list is treated as empty, so the output then carries only left-side
		// columns.
		if(rightFields==null) {
			rightFields=new String[0];
		}
		
		ArrayList<Field> targetFields=new ArrayList<>();
		// One alias set is shared by both loops, so a right alias equal to a left alias is
		// rejected as well as repeats within one side.
		HashSet<String> duplicate=new HashSet<>();
		
		AbstractDataSet leftDataSet=getInput(0);
		AbstractDataSet rightDataSet=getInput(1);
		
		RowMeta leftRowMeta=leftDataSet.getRowMeta();
		RowMeta rightRowMeta=rightDataSet.getRowMeta();
		
		leftCalcs = new Calc[leftFields.length];
		rightCalcs = new Calc[rightFields.length];

		ExprParser parser = new ExprParser(leftRowMeta);
		CompileContext cc = new CompileContext(leftRowMeta);
		for (int i = 0; i < leftFields.length; i++) {
			String s = leftFields[i];
			Expr expr = parser.parse(s);
			Alias aliasExpr = parser.transformAlias(expr);
			if (!duplicate.add(aliasExpr.getAlias())) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}
			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
			targetFields.add(field);

			// Compiled against the left row meta; index i keeps each calc aligned with the field
			// at the same output position.
			leftCalcs[i] = expr.compile(cc);
		}

		// Right expressions need a fresh parser and context bound to the right row meta, because
		// their column references resolve against that input.
		parser = new ExprParser(rightRowMeta);
		cc = new CompileContext(rightRowMeta);
		for (int i = 0; i < rightFields.length; i++) {
			String s = rightFields[i];
			Expr expr = parser.parse(s);
			Alias aliasExpr = parser.transformAlias(expr);
			if (!duplicate.add(aliasExpr.getAlias())) {
				throw new AlgoException("Ambulous fields :" + aliasExpr.getAlias());
			}
			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
			targetFields.add(field);

			rightCalcs[i] = expr.compile(cc);
		}
		
		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		
		return _createIterator();
	}
	
	protected InnerRowIterator _createIterator() {
		AbstractDataSet leftDataSet=getInput(0);
		AbstractDataSet rightDataSet=getInput(1);
		
		return new MyIterator(leftDataSet, rightDataSet);
	}
	
	/**
	 * Holds the buffered right rows for the current iterator; it stays null when the left input
	 * had no rows, which realClose allows for.
	 */
	private Store rightStore;
	public 	class MyIterator extends InnerRowIterator{
        private Iterator<Row> leftIter;
        private Iterator<Row> rightIter;
		private Row leftRow;
		private boolean empty=false;
		
		public MyIterator(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet) {
			leftIter = leftDataSet.innerIterator();
			// An empty left input is detected before the right input is read, so the right side is
			// never buffered in that case.
			if (!leftIter.hasNext()) {
				empty = true;
				return;
			}
			
			rightStore = StoreFactory.createDataSetBackStore(rightDataSet.getRowMeta());
			// The right input is fully drained into the store here because it must be re-read once
			// per left row.
			rightStore.write(rightDataSet.innerIterator());
			rightIter=rightStore.getRowIterator();
			
			if(!rightIter.hasNext()) {
				empty=true;
				return;
			}

			// Primes the first left row so the first _next call can pair it straight away.
			leftRow = leftIter.next();

		}
		@Override
		public boolean _hasNext(){
			if(empty) {
				return false;
			}
			// Rows remain while the current pass over the right store has rows or another left row
			// exists; a new pass is never empty because the store was checked to hold at least one
			// row.
			if(rightIter.hasNext()) {
				return true;
			}
			
			if(leftIter.hasNext()) {
				return true;
			}
			
			return false;
		}

		@Override
		public Row _next(){
			if(empty) {
				return null;
			}
			
			if(rightIter.hasNext()) {
				Row rightRow=rightIter.next();
				return makeTargetRow(leftRow, rightRow);
			}
			
			if (leftIter.hasNext()) {
				leftRow=leftIter.next();
				// Restarts the right side with a fresh store iterator; calling next() without a
				// check is valid since the store is non-empty. With 2 left and 3 right rows this
				// yields L1 with R1..R3, then L2 with R1..R3, 6 rows in all.
				rightIter=rightStore.getRowIterator();
				Row rightRow=rightIter.next();
				return makeTargetRow(leftRow, rightRow);
			}
			
			return null;
		}
	}	
	
	/**
	 * Both rows are cast to AbstractRow, so the inputs and the store must yield AbstractRow
	 * instances.
	 */
	protected Row makeTargetRow(Row leftRow, Row rightRow) {
		return new CrossJoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow)leftRow, (AbstractRow)rightRow);
	}
	
	@Override
	public void realClose() {
		// The store is null if no iterator was created or the left input was empty.
		if(rightStore!=null) {
			rightStore.close();
		}
	}
}
