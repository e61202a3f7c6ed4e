/*
 * Performs a sort-merge join that also returns unmatched rows: unmatched outer rows for Outter,
 * unmatched inner rows for Inner, and both for Both. init sorts each non-empty input into an order
 * store and reads the first row of each side. _next then walks both sorted streams by comparing
 * join keys. When a group of inner rows shares a key, it is copied into a buffer store. Each
 * following outer row with the same key replays that buffer. lastInnerRow keeps the first inner
 * row after the group so streaming can resume once the buffer is closed.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

//非inner join的归并连接结果，按NotInnerType保留未匹配的行
public class NotInnerOptimizeMergeJoinResult extends InnerRowIterator {
	
	/**
	 * Sorted copies of the two inputs, made only for sides that are read. They stay open until
	 * close().
	 */
	private Store outterOrderStore, innerOrderStore;
	
	private Iterator<Row> outterIter, innerIter;
	
	private RowMeta innerRowMeta;
	
	private int[] innerJoinOnColumns;
	
	private RowMakeFunc makeFunc;
	
	private int[] outterJoinOnColumns;
	
	private RowMeta outterRowMeta;
	
	private NotInnerType nit;
	
	private OrderItem[] outterOrderItems, innerOrderItems;
	
	private boolean eof;
	
	/**
	 * Non-null only while the buffered inner group is being replayed for an outer row.
	 */
	private Iterator<Row> innerStoreIterator;
	
	/**
	 * True while rows with the current key are still being copied from innerIter into innerStore.
	 */
	private boolean stillWrite;
	
	private Store innerStore;
	
	/**
	 * lastInnerRow is the first inner row past the buffered group. It is put back into innerRow
	 * when the buffer is closed.
	 */
	private Row outterRow, innerRow, lastInnerRow;
	
	private boolean closed;
	
	public NotInnerOptimizeMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta, 
			OrderItem[] outterOrderItems, int[] outterJoinOnColumns,
			Iterator<Row> innerIter, RowMeta innerRowMeta,
			OrderItem[] innerOrderItems, int[] innerJoinOnColumns, RowMakeFunc makeFunc, NotInnerType nit, String spanTag) {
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
		// The two key arrays are compared position by position in compare(), so they must pair up
		// one to one.
		assert outterJoinOnColumns.length == innerJoinOnColumns.length;
		init();
	}
	
	@Override
	public boolean _hasNext() {
		if(eof){
			return false;
		}
		// In Outter mode, inner rows left after the outer side ends could never match, so
		// iteration stops.
		if(outterRow == null && NotInnerType.Outter == nit){
			return false;
		}
		if(innerRow == null && NotInnerType.Inner == nit){
			return false;
		}
		boolean result = outterRow != null || innerRow != null;
		// Both sides are exhausted, so sorted and buffered stores are released as soon as the end
		// is seen.
		if(!result){
			close();
		}
		return result;
	}
	
	@Override
	public Row _next() {
		while(true){
			// With the outer side exhausted, any open buffer is closed so innerRow resumes from
			// lastInnerRow. Then inner-only rows are produced.
			if(outterRow == null){
				if(innerStore != null && innerStoreIterator != null){
					closeInnerStore();
				}
				
				Row returnRow = makeFunc.make(null, innerRow);
				nextInnerRow();
				return returnRow;
			}
			
			if(innerRow == null){
				Row returnRow = makeFunc.make(outterRow, null);
				nextOutterRow();
				return returnRow;
			}
			
			int compareResult = compare(outterRow, innerRow);
			// The inner key is smaller. A replayed buffer is finished for this outer row, so the
			// buffer is dropped and the loop compares again. Otherwise the inner row is unmatched
			// and is returned only when inner rows are kept.
			if(compareResult > 0){
				if(innerStore != null && innerStoreIterator != null){
					closeInnerStore();
					continue;
				} else if(NotInnerType.Outter != nit){
					Row returnRow = makeFunc.make(null, innerRow);
					nextInnerRow();
					return returnRow;
				}
				nextInnerRow();
				continue;
			}

			// For example, outer keys [1,1,2] and inner keys [1,1,3] give four matched rows for
			// key 1. The first outer 1 reads both inner 1s while buffering them. The second outer
			// 1 replays the buffer. Outer 2 then resumes against inner 3.
			if(compareResult >= 0){
				Row returnRow = makeFunc.make(outterRow, innerRow);
				if(innerStore != null){
					if(stillWrite){
						stillWriteInnerStore();
					} else {
						innerStoreNextRow();
					}
				} else {
					initInnerStore();
				}
				return returnRow;
			} else{
				// The buffer is full and innerRow already holds a row past the group. That row is
				// saved, the next outer row is taken, and the buffer is replayed from its start.
				if(innerStore != null && innerStoreIterator == null){
					lessThanZeroHandleInnerStore();
				} else if(NotInnerType.Inner != nit){
					Row returnRow = makeFunc.make(outterRow, null);
					nextOutterRow();
					return returnRow;
				} else{
					nextOutterRow();
				}
				continue;
			}
		}
	}

	/**
	 * Drops the buffer and resumes the inner stream at the row that followed the group.
	 */
	private void closeInnerStore() {
		innerStore.close();
		innerStoreIterator = null;
		innerStore = null;
		stillWrite = false;
		innerRow = lastInnerRow;
		lastInnerRow = null;
	}
	
	private void nextInnerRow() {
		if(innerIter.hasNext()){
			innerRow = innerIter.next();
		} else{
			innerRow = null;
		}
	}
	
	private void nextOutterRow() {
		if(outterIter.hasNext()){
			outterRow = outterIter.next();
		} else{
			outterRow = null;
		}
	}
	
	/**
	 * If the outer side is exhausted here, the buffer is released and innerRow keeps its value.
	 */
	private void lessThanZeroHandleInnerStore() {
		stillWrite = false;
		lastInnerRow = innerRow;
		if(outterIter.hasNext()){
			outterRow = outterIter.next();
			innerStoreIterator = innerStore.getRowIterator();
			innerRow = innerStoreIterator.next();
		} else{
			outterRow = null;
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
		}
	}
	
	private void createInnerStore(){
		if(innerStore != null){
			innerStore.close();
		}
		innerStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}
	
	/**
	 * Starts a buffer with the current matched inner row. A second inner row with the same key is
	 * also written. A different key ends the group at one row, saves that row in lastInnerRow,
	 * starts replaying and advances the outer side.
	 */
	private void initInnerStore() {
		createInnerStore();
		innerStore.write(innerRow);
		stillWrite = true;
		if(innerIter.hasNext()){
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if(compareResult == 0){
				innerStore.write(innerRow);
			} else{
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else if(outterIter.hasNext()){
			stillWrite = false;
			innerStoreIterator = innerStore.getRowIterator();
			innerRow = innerStoreIterator.next();
			outterRow = outterIter.next();
			int compareResult = compare(outterRow, innerRow);
			if(compareResult != 0){
				closeInnerStore();
				innerRow = null;
			}
		} else{
			outterRow = null;
			innerRow = null;
		}
	}

	/**
	 * After the last buffered row, the next outer row decides whether to replay again. If the
	 * outer side is also exhausted, the inner stream resumes at lastInnerRow.
	 */
	private void innerStoreNextRow() {
		if(innerStoreIterator.hasNext()){
			innerRow = innerStoreIterator.next();
		} else if(outterIter.hasNext()){
			compareOutterRowAndInnerStoreRow(false);
		} else{
			outterRow = null;
			innerRow = lastInnerRow;
		}
	}

	/**
	 * Same grouping step as initInnerStore, but for groups already holding two or more rows.
	 */
	private void stillWriteInnerStore() {
		if(innerIter.hasNext()){
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if(compareResult == 0){
				innerStore.write(innerRow);
			} else{
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else if(outterIter.hasNext()){
			compareOutterRowAndInnerStoreRow(true);
		} else{
			outterRow = null;
			innerRow = null;
		}
	}

	/**
	 * Replays the buffer for the next outer row. On a key mismatch the buffer is discarded, and
	 * innerRow becomes null when innerIter is exhausted or lastInnerRow otherwise.
	 */
	private void compareOutterRowAndInnerStoreRow(boolean setInnerRowNull) {
		stillWrite = false;
		innerStoreIterator = innerStore.getRowIterator();
		innerRow = innerStoreIterator.next();
		outterRow = outterIter.next();
		int compareResult = compare(outterRow, innerRow);
		if(compareResult != 0){
			if(setInnerRowNull){
				innerRow = null;
			} else{
				innerRow = lastInnerRow;
			}
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
			lastInnerRow = null;
		}
	}
	
	/**
	 * A side that is empty, or whose unmatched rows would be dropped, is never sorted into a
	 * store.
	 */
	private void init() {
		boolean outterIsEmpty =  !outterIter.hasNext();
		boolean innerIsEmpty = !innerIter.hasNext();
		if(outterIsEmpty && innerIsEmpty){
			eof = true;
			return;
		}
		if(outterIsEmpty){
			if(NotInnerType.Outter == nit){
				eof = true;
			} else{
				initInner();
			}
			
			initFirst();
			return;
		}

		if(innerIsEmpty){
			if(NotInnerType.Inner == nit){
				eof = true;
			} else{
				initOutter();
			}
			initFirst();
			return;
		}
		initOutter();
		initInner();
		initFirst();
	}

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
	
	private void initFirst() {
		if(outterIter.hasNext()){
			outterRow = outterIter.next();
		}
		if(innerIter.hasNext()){
			innerRow = innerIter.next();
		}
	}

	/**
	 * Keys are compared column by column and the first non-zero result decides. A positive result
	 * means the outer key is larger.
	 */
	private int compare(Row outterRow, Row innerRow) {
		for(int i=0; i<outterJoinOnColumns.length; i++){
			Object o1 = outterRow.get(outterJoinOnColumns[i]);
			Object o2 = innerRow.get(innerJoinOnColumns[i]);
			int r = AlgoUtil.compareValue(o1, o2);
			if(r != 0){
				return r;
			}
		}
		return 0;
	}
	
	@Override
	public void close() {
		// The closed flag makes repeated calls harmless, for example after _hasNext has already
		// closed the stores.
		if(!closed){
			if(innerStore != null){
				innerStore.close();
			}
			if(outterOrderStore != null){
				outterOrderStore.close();
			}
			if(innerOrderStore != null){
				innerOrderStore.close();
			}
			closed = true;
		}
	}

}
