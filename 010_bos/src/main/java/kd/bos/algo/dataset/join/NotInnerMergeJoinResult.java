/*
 * Joins two row streams on equal join-column values and also emits unmatched rows, using a
 * sort-merge strategy. On the first _hasNext, init writes each non-empty input into an order store
 * and replaces its iterator with the store's sorted iterator. move then walks both sorted streams:
 * a smaller key becomes a one-sided run, and equal keys are buffered into two merge-join buffer
 * stores whose cross product Box produces. _hasNext drains whichever of box, outterRemainIterator
 * or innerRemainIterator is active before calling move again, and _next reads from that same
 * source, so _next must follow a true _hasNext. nit picks the kept side: Outter keeps outer-only
 * rows, Inner keeps inner-only rows, and Both keeps both.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

public class NotInnerMergeJoinResult extends InnerRowIterator{
	private Store outterOrderStore;
	private Store innerOrderStore;
	
	private Iterator<Row> outterIter;
	private Iterator<Row> innerIter;
	private RowMeta innerRowMeta;
	private int[] innerJoinOnColumns;

    private RowMakeFunc makeFunc;
	private int[] outterJoinOnColumns;
	private RowMeta outterRowMeta;

	private NotInnerType nit;
	private OrderItem[] outterOrderItems;
	private OrderItem[] innerOrderItems;
	/**
	 * Set by init so that both inputs are sorted once, on the first _hasNext rather than in the
	 * constructor.
	 */
	private boolean inited;
	

    public NotInnerMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta, OrderItem[] outterOrderItems,
            int[] outterJoinOnColumns,
            Iterator<Row> innerIter, RowMeta innerRowMeta, OrderItem[] innerOrderItems,
            int[] innerJoinOnColumns, RowMakeFunc makeFunc, NotInnerType nit, String spanTag) {
	        this.outterIter = outterIter;
            this.outterRowMeta = outterRowMeta;
            this.outterOrderItems = outterOrderItems;
            this.outterJoinOnColumns = outterJoinOnColumns;
            
            this.innerIter = innerIter;
            this.innerRowMeta = innerRowMeta;
            this.innerOrderItems = innerOrderItems;
            this.innerJoinOnColumns = innerJoinOnColumns;
            
	        this.makeFunc = makeFunc;
	    	this.nit = nit;
	        // compare pairs outer column i with inner column i, so both arrays must have the same
	        // length; this check only runs when assertions are enabled.
	        assert outterJoinOnColumns.length == innerJoinOnColumns.length;
	}
	
	private Iterator<Row> innerRemainIterator = null;
	private Iterator<Row> outterRemainIterator = null;
	
	/**
	 * Once true, _hasNext returns false on every later call; it is set when no further output is
	 * possible or when a remain iterator runs dry.
	 */
	private boolean eof;
	private void init() {
		inited = true;
		// The empty checks run before sorting so an empty side is never written to a store; when
		// only one side has rows, only that side is sorted, and its rows become one-sided output
		// or nothing, depending on nit.
		boolean outterIsEmpty = !outterIter.hasNext();
		boolean innerIsEmpty = !innerIter.hasNext();
		if (outterIsEmpty && innerIsEmpty) {
			eof = true;
			return;
		} else if (outterIsEmpty) {
			if (NotInnerType.Outter == nit){
				eof = true;
			}else {
				initInner();
				innerRemainIterator = makeInnerRemainIterator(null);
			}
			return;
		} else if (innerIsEmpty) {
			if (NotInnerType.Inner == nit) {
				eof = true;
			}else {
				initOutter();
				outterRemainIterator = makeOutterRemainIterator(null);
			}
			return;
		}
		
		// Both sides have rows, so both are sorted and matching is left to move.
		initOutter();
		initInner();
	}
	
	/**
	 * Emits lastRow, if given, and then the rest of the outer stream as outer-only rows; it is
	 * used only once the inner side is used up, so reaching its end sets eof.
	 */
	private Iterator<Row> makeOutterRemainIterator(Row lastRow) {
		Iterator<Row> remainIter;
		if (lastRow != null) {
			remainIter = Iterators.concat(Iterators.singletonIterator(lastRow), outterIter);
		}else {
			remainIter = outterIter;
		}
		return new Iterator<Row>() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean hasNext() {
				boolean b = remainIter.hasNext();
				if (!b) eof = true;
				return b;
			}

			@Override
			public Row next() {
				return makeFunc.make(remainIter.next(), null);
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	private Iterator<Row> makeInnerRemainIterator(Row lastRow) {
		Iterator<Row> remainIter;
		if (lastRow != null) {
			remainIter = Iterators.concat(Iterators.singletonIterator(lastRow), innerIter);
		}else {
			remainIter = innerIter;
		}
		return new Iterator<Row>() {

			@Override
			public boolean hasNext() {
				boolean b = remainIter.hasNext();
				if (!b) eof = true;
				return b;
			}

			@Override
			public Row next() {
				return makeFunc.make(null, remainIter.next());
			}
		};
	}

	/**
	 * Drains outterIter into a store sorted by outterOrderItems; afterwards outterIter yields the
	 * sorted rows that move merges.
	 */
	private void initOutter() {
		outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
		outterOrderStore.write(outterIter);
		outterIter = outterOrderStore.getRowIterator();
	}
	private void initInner() {
		innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
		innerOrderStore.write(innerIter);
		innerIter = innerOrderStore.getRowIterator();
	}
	
	/**
	 * Yields the cross product of one run of equal-key outer rows and one run of inner rows by
	 * restarting the inner store iterator for each outer row; for example, outer a,b and inner x,y
	 * give (a,x),(a,y),(b,x),(b,y).
	 */
	class Box implements Iterator<Row>{
		private Iterator<Row> outterIter;
		private Iterator<Row> innerIter;
		private Row outterRow;
		private Row innerRow;
		
		private Store innerBoxStore;
		private Store outterBoxStore;
		
		public Box(Store outterBoxStore, Store innerBoxStore) {
			this.outterBoxStore = outterBoxStore;
			this.innerBoxStore = innerBoxStore;
			
			this.outterIter = outterBoxStore.getRowIterator();
			this.innerIter = innerBoxStore.getRowIterator();
		}
		
		@Override
		public boolean hasNext() {
			return outterIter.hasNext() || innerIter.hasNext();
		}

		@Override
		public Row next() {
			// When the inner run is used up, rewind it and step to the next outer row; the first
			// call takes the else branch because outterRow is still null.
			if (!innerIter.hasNext()) {
				innerIter = innerBoxStore.getRowIterator();
				innerRow = innerIter.next();
				outterRow = outterIter.next();
			}else {
				if (outterRow == null) {
					outterRow = outterIter.next();
				}
				innerRow = innerIter.next();
			}
			
			return makeFunc.make(outterRow, innerRow);
		}
		
		private boolean closed;
		/**
		 * Guarded so repeated calls close the stores once; a failure while closing the first store
		 * is swallowed so that the second store is still closed.
		 */
		public void close(){
			if (closed) return ;
			closed = true;
			try { outterBoxStore.close(); }catch (Throwable e) {}
			try { innerBoxStore.close(); }catch (Throwable e) {}
		}
	}

	@Override
	public boolean _hasNext() {
		if (eof) return false;
		if (!inited) {
			init();
		}
		
		// At most one of box and the two remain iterators is set at a time; when the active one is
		// exhausted it is dropped, and move builds the next source or sets eof.
		if (box != null) {
			if (box.hasNext()) return true;
			box.close();
			box = null;
		}else if (outterRemainIterator != null) {
			if (outterRemainIterator.hasNext()) return true;
			outterRemainIterator = null;
		}else if (innerRemainIterator != null) {
			if (innerRemainIterator.hasNext()) return true;
			innerRemainIterator = null;
		}
		
		box = null;
		move();

		return box != null 
				|| outterRemainIterator != null 
				|| innerRemainIterator != null;
	}
	
	@Override
	public Row _next() {
	    if (box != null) {
			return box.next();
		}
		
		if (outterRemainIterator != null) {
			return outterRemainIterator.next();
	    }
		
		return innerRemainIterator.next();
	}

	/**
	 * After priming, outterRow and innerRow hold the next unconsumed row of each sorted side, or
	 * null once that side is exhausted.
	 */
	private boolean firstMove = true;
	private Row outterRow;
	private Row innerRow;
	private Box box;
	private void move() {
		if (eof) return;
		
		if (firstMove) {
			if (outterIter.hasNext()) {
				outterRow = outterIter.next();
			}
			if (innerIter.hasNext()) {
				innerRow = innerIter.next();
			}
			firstMove = false;
		}
		
		// Each pass either sets a new output source and returns, sets eof, or drops an unmatched
		// row from a side that is not kept and compares again.
		while (true) {
			// The outer side is exhausted, so every remaining inner row, from innerRow on, is
			// unmatched.
			if (outterRow == null) {
				if (NotInnerType.Outter != nit && innerRow != null) {
					innerRemainIterator = makeInnerRemainIterator(innerRow);
				}else {
					eof = true;
				}
				return;
			}
			if (innerRow == null) {
				if (NotInnerType.Inner != nit && outterRow != null) {
					outterRemainIterator = makeOutterRemainIterator(outterRow);
				}else {
					eof = true;
				}
				return;
			}
			
			// Example with outer keys 1,2,2, inner keys 2,3 and nit Both: 1<2 gives an outer-only
			// run for 1; then 2=2 boxes both outer 2s with the inner 2, leaving outterRow null and
			// innerRow 3; the next move emits (null,3) through the inner remain iterator.
			int c = compare(outterRow, innerRow);
			if (c < 0) {
				final Row outterBeginRow = outterRow;
				outterRow = null;
				
				if (NotInnerType.Inner != nit) {
					// Lazily emits outer-only rows for the run that shares outterBeginRow's key,
					// reading ahead from outterIter; the first row with a different key is left in
					// outterRow, or null at the end, so the next move resumes there.
					outterRemainIterator = new Iterator<Row>() {
						private Row firstRow = outterBeginRow;
						private Row row = outterBeginRow;
						@Override
						public boolean hasNext() {
							if (row != null) return true;
							
							if (outterIter.hasNext()) {
								outterRow = outterIter.next();
								
								if (equalsOutter(firstRow, outterRow)) {
									row = outterRow;
									return true;
								}else {
									return false;
								}
							}else {
								outterRow = null;
								return false;
							}
						}
						
						@Override
						public Row next() {
							if (row != null) {
								Row ret = makeFunc.make(row, null);
								row = null;
								return ret;
							}
							throw new NoSuchElementException();
						}
					};
					
					return;
				}
				
				// For Inner the unmatched outer row is dropped; if no outer row remains, outterRow
				// stays null and the loop ends on the exhausted-outer branch.
				if (outterIter.hasNext()) {
					outterRow = outterIter.next();
				}
				
				continue;
			} else if (c > 0) {
				final Row innerBeginRow = innerRow;
				innerRow = null;
				
				if (NotInnerType.Outter != nit) {
					innerRemainIterator = new Iterator<Row>() {
						private Row firstRow = innerBeginRow;
						private Row row = innerBeginRow;
						@Override
						public boolean hasNext() {
							if (row != null) return true;
							
							if (innerIter.hasNext()) {
								innerRow = innerIter.next();
								
								if (equalsInner(firstRow, innerRow)) {
									row = innerRow;
									return true;
								}else {
									return false;
								}
							}else {
								innerRow = null;
								return false;
							}
						}
						
						@Override
						public Row next() {
							if (row != null) {
								Row ret = makeFunc.make(null, row);
								row = null;
								return ret;
							}
							throw new NoSuchElementException();
						}
					};
					
					return;
				} 

				if (innerIter.hasNext()) {
					innerRow = innerIter.next();
				}
				
				continue;
			} else {
				// Equal keys: the whole run of each side is gathered into fresh buffer stores, and
				// each gathering loop stops on the first differing row, which stays in outterRow
				// or innerRow for the next move.
				final Row outterBeginRow = outterRow;
				final Row innerBeginRow = innerRow;
				outterRow = null;
				innerRow = null;
				
				createInnerBoxStore();
				createOutterBoxStore();
				outterBoxStore.write(outterBeginRow);
				innerBoxStore.write(innerBeginRow);
				
				while (true) {
					if (!outterIter.hasNext()) {
						outterRow = null;
						break;
					}
					outterRow = outterIter.next();
					if (!equalsOutter(outterBeginRow, outterRow)) {
						break;
					}
					outterBoxStore.write(outterRow);
				}
				
				while (true) {
					if (!innerIter.hasNext()) {
						innerRow = null;
						break;
					}
					innerRow = innerIter.next();
					if (!equalsInner(innerBeginRow, innerRow)) {
						break;
					}
					innerBoxStore.write(innerRow);
				}
				
				box = new Box(outterBoxStore, innerBoxStore);
				
				return;
			}
		}
	}

	private Store outterBoxStore =  null;
	private Store innerBoxStore = null;
	/**
	 * Closes the previous group's buffer before replacing it.
	 */
	private void createOutterBoxStore() {
		if (outterBoxStore != null) outterBoxStore.close();
		outterBoxStore = StoreFactory.createMergeJoinBufferStore(outterRowMeta);
	}

	private void createInnerBoxStore() {
		if (innerBoxStore != null) innerBoxStore.close();
		innerBoxStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}

	/**
	 * Tells whether two rows from the same side share every join-column value; used to find where
	 * a run ends.
	 */
	private boolean equalsInner(Row innerBeginRow, Row row2) {
		for (int i = 0; i < innerJoinOnColumns.length; i++) {
			int column = innerJoinOnColumns[i];
			Object o1 = innerBeginRow.get(column);
			Object o2 = row2.get(column);
			if (!AlgoUtil.equal(o1, o2)) return false;
		}
		return true;
	}
	
	private boolean equalsOutter(Row outterBeginRow, Row row2) {
		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			int column = outterJoinOnColumns[i];
			Object o1 = outterBeginRow.get(column);
			Object o2 = row2.get(column);
			if (!AlgoUtil.equal(o1, o2)) return false;
		}
		return true;
	}

	/**
	 * Compares the join columns pairwise in order, and the first nonzero result decides; the order
	 * items must sort both sides consistently with this comparison for equal-key runs to line up.
	 */
	private int compare(Row outterRow, Row innerRow) {
		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			Object o1 = outterRow.get(outterJoinOnColumns[i]);
			Object o2 = innerRow.get(innerJoinOnColumns[i]);
			
			int r = AlgoUtil.compareValue(o1, o2);
			if (r != 0) return r;
		}
		return 0;
	}
	
	private boolean closed;
	@Override
	public void close() {
		if (!closed) {
			if (box != null) box.close();
			if (outterOrderStore != null) outterOrderStore.close();
			if (innerOrderStore != null) innerOrderStore.close();
			closed = true;
		}
	}
}
