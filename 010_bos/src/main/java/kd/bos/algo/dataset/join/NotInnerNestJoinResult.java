/*
 * Produces outer-join output by looking up each outer row's join key in a NestInnerIndex built
 * once from the stored inner rows. For nit Outter, each outer row is paired with its matching
 * inner rows, or with null when none match. For Inner, unmatched outer rows are skipped, and once
 * the outer stream ends InnerRemainIter emits the inner rows whose keys never matched; Both
 * combines the two behaviours. usedInnerIndexKeys links the phases by recording each matched key,
 * and _next reads from the iterator that the preceding _hasNext prepared.
 */
package kd.bos.algo.dataset.join;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.util.ArrayKey;

public class NotInnerNestJoinResult extends InnerRowIterator{
	private Iterator<Row> outterIter;
	private Store innerStore;
	private int[] innerJoinOnColumns;

	private RowMakeFunc makeFunc;
	private int[] outterJoinOnColumns;

	private NotInnerType nit;
	private boolean inited;
	
	/**
	 * keys is reused for every outer row; with keyLen 1 the single value itself serves as the
	 * index key.
	 */
	private final Object[] keys;
	private final int keyLen;
	
	public NotInnerNestJoinResult(Iterator<Row> outterIter, int[] outterJoinOnColumns,
			Store innerStore, RowMeta innerRowMeta, int[] innerJoinOnColumns,
			RowMakeFunc makeFunc, NotInnerType nit) {
		this.outterIter = outterIter;
		this.outterJoinOnColumns = outterJoinOnColumns;
		
		this.innerStore = innerStore;
		this.innerJoinOnColumns = innerJoinOnColumns;
		
		this.makeFunc = makeFunc;
		this.nit = nit;
		keyLen = outterJoinOnColumns.length;
		keys = new Object[keyLen];
	}
	
	private boolean empty = false;
	/**
	 * Runs lazily on the first _hasNext, and builds the index only when inner rows exist. When the
	 * inner store is empty and the outer one is not, Outter and Both emit each outer row with null
	 * and Inner emits nothing.
	 */
	private void init() {
		inited = true;
		outterEmpty = !outterIter.hasNext();
		innerEmpty = innerStore.size() == 0;
		
		if (outterEmpty && innerEmpty) {
			empty = true;
			return;
		}else if (!outterEmpty && innerEmpty) {
			if (NotInnerType.Inner == nit) {
				empty = true;
			}
			
			return;
		}else if (outterEmpty && !innerEmpty){
			if (NotInnerType.Outter == nit){
				empty = true;
			}else {
				buildIndex();
				
				makeRemainInnerIter();
			}
			
			return;
		}

		buildIndex();
	}
	
	private NestInnerIndex innerIndex;
	private void buildIndex() {
		innerIndex = new NestInnerIndex(innerJoinOnColumns);
		innerIndex.build(innerStore);
	}
	
	private Iterator<Row> innerIter;
	private Iterator<Row> remainInnerIter;
	private Row outterRow;
	private boolean outterEmpty;
	private boolean innerEmpty;
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean _hasNext() {
		if (!inited) {
			init();
		}
		if (empty) return false;
		
		if (nit == NotInnerType.Outter){
			// With no inner rows, every outer row passes through unmatched.
			if (innerEmpty) return outterIter.hasNext();
			
			if (innerIter != null && innerIter.hasNext()) {
				return true;
			} else if (!outterIter.hasNext()) {
				return false;
			} else {
				// getInnerIter consumes one outer row; a null result still reports true so that
				// _next emits that outer row with a null inner side.
				innerIter = getInnerIter();
				return true;
			}
			
		}else if (nit == NotInnerType.Inner) { 
			if (remainInnerIter != null) {
				return remainInnerIter.hasNext();
			} else if (innerIter != null) {
				if (innerIter.hasNext()) {
					return true;
				}
			}
			
			//先就绪inner	
			if (outterIter.hasNext()) {
				// getInnerIterLoop skips outer rows that have no match, so a null result means the
				// outer stream is exhausted.
				innerIter = getInnerIterLoop();
				if (innerIter != null) return true;
			}
			
			// After the outer side ends, only inner rows whose keys never matched are left to
			// emit.
			if (!outterIter.hasNext()) {
				if (remainInnerIter == null) {
					makeRemainInnerIter();
				}
				return remainInnerIter.hasNext();
			}
		} else if (nit == NotInnerType.Both){
			if (innerEmpty) {
				return outterIter.hasNext();
			}
			
			if (remainInnerIter != null) {
				return remainInnerIter.hasNext();
			} else if (innerIter != null) {
				if (innerIter.hasNext()) {
					return true;
				}
			}
			
			if (!outterIter.hasNext()) {
				if (remainInnerIter == null) {
					makeRemainInnerIter();
				}
				return remainInnerIter.hasNext();
			} else {
				innerIter = getInnerIter();
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Row _next() {
		if (nit == NotInnerType.Outter) {
			if (innerEmpty) {
				outterRow = outterIter.next();
				return makeFunc.make(outterRow, null);
			}
			
			if (innerIter == null) {
				return makeFunc.make(outterRow, null);
			} else {
				Row row = innerIter.next();
				return makeFunc.make(outterRow, row);
			}
		} else if (nit == NotInnerType.Inner) { 
			if (remainInnerIter != null && remainInnerIter.hasNext()) {
				Row row = remainInnerIter.next();
				return makeFunc.make(null, row);
			}
			Row row = innerIter.next();
			return makeFunc.make(outterRow, row);
		} else {//Both
			if (innerEmpty) {
				outterRow = outterIter.next();
				return makeFunc.make(outterRow, null);
			}
			
			if (remainInnerIter != null && remainInnerIter.hasNext()) {
				Row row = remainInnerIter.next();
				return makeFunc.make(null, row);
			} 
			
			if (innerIter == null) {
				return makeFunc.make(outterRow, null);
			}
			
			Row row = innerIter.next();
			return makeFunc.make(outterRow, row);
		}
	}
	
	/**
	 * Single keys are stored as the raw value and composite keys as ArrayKey copies, because keys
	 * is overwritten by the next outer row.
	 */
	private HashSet<Object> usedInnerIndexKeys = new HashSet<Object>();
	
	private void makeRemainInnerIter(){
		remainInnerIter = new InnerRemainIter();
	}
	
	private Iterator<Row> getInnerIterLoop() {
		while (outterIter.hasNext()){
			outterRow = outterIter.next();
			for (int i = 0; i < outterJoinOnColumns.length; i++) {
				keys[i] = outterRow.get(outterJoinOnColumns[i]);
			}
			// The shared array is enough for the immediate lookup; only the entry in the used-key
			// set needs a copy.
			Object key = keyLen == 1 ? keys[0] : keys;
			
			Iterator<Row> iter = innerIndex.get(key);
			if (iter != null) {
				if (keyLen == 1) {
					usedInnerIndexKeys.add(key);
				} else {
					usedInnerIndexKeys.add(new ArrayKey(Arrays.copyOf(keys, keys.length)));//避免keys 被变动
				}
				return iter; 
			}
		}
		return null;
	}
	
	private Iterator<Row> getInnerIter() {
		outterRow = outterIter.next();
		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			keys[i] = outterRow.get(outterJoinOnColumns[i]);
		}
		Object key = keyLen == 1 ? keys[0] : keys;
		
		Iterator<Row> iter = innerIndex.get(key);
		if (iter != null) {
			if (keyLen == 1) {
				usedInnerIndexKeys.add(key);
			} else {
				usedInnerIndexKeys.add(new ArrayKey(Arrays.copyOf(keys, keys.length)));//避免keys 被变动
			}
			return iter; 
		}
		return null;
	}
	
	/**
	 * Walks every index key, skips those recorded as used, and streams the inner rows of each
	 * unused key; composite keys are wrapped in ArrayKey so they are checked in the same form that
	 * getInnerIter recorded.
	 */
	class InnerRemainIter implements Iterator<Row> {
		private Iterator<Object> keyIter;
		private Iterator<Row> itemIter;
		private boolean eof = false;
		private boolean closed;
		
		InnerRemainIter() {
			keyIter = innerIndex.keyIter();
		}
		
		@Override
		public boolean hasNext() {
			if (eof) return false;
			
			// Finish the current key's rows before looking for the next unused key.
			if (itemIter != null) {
				if (itemIter.hasNext()) {
					return true;
				}
			}
			
			itemIter = null;
			Object key = null;
			while (keyIter.hasNext()) {
				key = keyIter.next();
				if (key instanceof Object[]){
					//复合key
					key = new ArrayKey((Object[])key);
				}
				if (!usedInnerIndexKeys.contains(key)){
					itemIter = innerIndex.get(key);
					break; //找到一个未使用的
				}
			}
			
			// eof latches once no unused key remains, so later calls skip the key scan.
			if (itemIter == null) {
				eof = true;
				return false;
			} else {
				return true;
			}
		}

		@Override
		public Row next() {
			return itemIter.next();
		}
		
		/**
		 * Closes the shared index once, guarded by closed.
		 */
		public void close() {
			if (closed) return;
			if (NotInnerNestJoinResult.this.innerIndex != null) {
				NotInnerNestJoinResult.this.innerIndex.close();
			}
			closed = true;
		}
	}
	
}
