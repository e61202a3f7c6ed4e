/*
 * Groups a store's rows in a multi-value map keyed by the values at the given column positions, so
 * a join can fetch every row matching a key. build must run before get or keyIter, since both read
 * the map it creates. Multi-column keys are wrapped in ArrayKey both when building and when
 * looking up, so equal value arrays find the same entry.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.MultiValueMapStore;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.ArrayKey;

public class NestInnerIndex {
	private MultiValueMapStore<Object,Row> mapStore;
	
	private int[] columns;
	public NestInnerIndex(int[] columns) {
		this.columns=columns;
	}
	private void createMapStore(RowMeta rowMeta) {
		mapStore=StoreFactory.createMultiValueMapStore(rowMeta.getFieldCount());
	}
	
	public void build(Store originStore) {
		// The index iterates a copy and closes only that copy, leaving the caller's store open.
		Store store=originStore.copy();
		createMapStore(store.getRowMeta());
		for(Iterator<Row> iter=store.getRowIterator();iter.hasNext();) {
			Row row=iter.next();
			Object keys=getKeys(row);
			if(keys instanceof Object[]) {
				keys=new ArrayKey((Object[])keys);
			}
			mapStore.put(keys, row);
		}
		
		store.close();
	}
	
	public Iterator<Row> get(Object key){
		if(key instanceof Object[]) {
			key=new ArrayKey((Object[])key);
		}
		List<Row> list=mapStore.get(key);
		// Returns null, not an empty iterator, when no row has the key, so callers must check.
		return list==null ?null : list.iterator();
	}
	
	private Object getKeys(Row row) {
		Object[] keys=new Object[columns.length];
		for(int i=0;i<keys.length;i++) {
			keys[i]=row.get(columns[i]);
		}
		
		// A single column yields its raw value: columns {2} gives row.get(2), while columns {0,3}
		// gives a two-element array that build wraps.
		return keys.length>1 ? keys: keys[0];
	}
	
	public Iterator<Object> keyIter(){
		return mapStore.keyIterator();
	}
	
	public void close() {
		if(mapStore !=null) {
			mapStore.close();
		}
	}

}
