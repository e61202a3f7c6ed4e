/*
 * Hands out the stores that datasets use for backing rows, sort and merge-join buffers, ordering
 * and hash lookups, built by one of two strategies. Both strategy instances are created once when
 * the class loads. Each public create method calls getInstance every time, so the choice follows
 * the current thread's "algo.mm.enable" property and falls back to the MM_ENABLE configuration.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Comparator;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.heaplimit.HeapStoreFactory;
import kd.bos.algo.dataset.store.heaplimit.SequenceStore;
import kd.bos.algo.dataset.store.heaplimit.SimpleHashMapStore;
import kd.bos.algo.dataset.store.heaplimit.SimpleMultiValueMapStore;
import kd.bos.algo.dataset.store.heaplimit.TashaOrderStore;
import kd.bos.algo.dataset.store.mm.MMFactory;
import kd.bos.algo.dataset.store.mm.MMOrderStore;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.env.ThreadContext;

public abstract class StoreFactory {
	
	/**
	 * Heap-limit factory, returned whenever the memory-managed option resolves to false.
	 */
	private static StoreFactory instance0 = createStoreFactoryImpl0();
	
	protected abstract <K, V> HashMapStore<K, V> _createHashMapStore(int fieldCount);
	
	protected abstract <K, V> MultiValueMapStore<K, V> _createMultiValueMapStore(int fieldCount);

	protected abstract Store _createDataSetBackStore(RowMeta rowMeta);
	
	protected abstract Store _createMergeJoinBufferStore(RowMeta rowMeta);
	
	protected abstract SortableStore _createSortBufferStore(RowMeta rowMeta, Comparator<Row> comparator);

	protected abstract Store _createOrderStore(RowMeta rowMeta, OrderItem[] orderItems);

	protected abstract Store _createStandaloneDataSetBackStore(RowMeta rowMeta);
	
	private static StoreFactory createStoreFactoryImpl0() {
		return new StoreFactoryHeapLimit();
	}
	
	/**
	 * Memory-managed factory, shared by all threads like instance0.
	 */
	private static StoreFactory instanceMM = createStoreFactoryMM();
	
	private static StoreFactory createStoreFactoryMM()
	{
		return new StoreFactoryMM();
	}
	private static StoreFactory getInstance()
	{
		// A thread-level property overrides the global configuration. Boolean.parseBoolean treats
		// anything other than a case-insensitive "true" as false, so a value of "1" disables the
		// memory-managed factory even when the configuration enables it.
		String property = ThreadContext.getCurrent().getProperty("algo.mm.enable");
		boolean mmEnable;
		if (property != null)
			mmEnable = Boolean.parseBoolean(property);
		else
			mmEnable = AlgoConfiguration.MM_ENABLE.getBoolean();
		return mmEnable? instanceMM : instance0;
	}
	
	public static <K, V> HashMapStore<K, V> createHashMapStore(int fieldCount) {
		return getInstance()._createHashMapStore(fieldCount);
	}
	
	public static <K, V> MultiValueMapStore<K, V> createMultiValueMapStore(int fieldCount) {
		return getInstance()._createMultiValueMapStore(fieldCount);
	}
	
	/**
	 * StoreCopyWrapper also calls this to materialize non-copyable stores, so that path follows
	 * the same thread setting.
	 */
	public static Store createDataSetBackStore(RowMeta rowMeta) {
		return getInstance()._createDataSetBackStore(rowMeta);
	}
	
	public static Store createStandaloneDataSetBackStore(RowMeta rowMeta) {
		return getInstance()._createStandaloneDataSetBackStore(rowMeta);
	}
	
	public static Store createMergeJoinBufferStore(RowMeta rowMeta) {
		return getInstance()._createMergeJoinBufferStore(rowMeta);
	}
	
	public static SortableStore createSortBufferStore(RowMeta rowMeta, Comparator<Row> comparator) {
		return getInstance()._createSortBufferStore(rowMeta, comparator);
	}
	
	public static Store createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		return getInstance()._createOrderStore(rowMeta, orderItems);
	}
	
	/**
	 * Memory-managed strategy: maps, back stores and buffers all come from MMFactory or its
	 * allocator, and fieldCount is passed on only for the map stores.
	 */
	static class StoreFactoryMM extends StoreFactory{
		protected  <K, V> HashMapStore<K, V> _createHashMapStore(int fieldCount) {
			return MMFactory.getMemAllocator().allocateHashMapStore(fieldCount);
		}
		
		protected <K, V> MultiValueMapStore<K, V> _createMultiValueMapStore(int fieldCount) {
			return MMFactory.getMemAllocator().allocateMultiValueMapStore(fieldCount);
		}

		protected Store _createDataSetBackStore(RowMeta rowMeta) {
			return MMFactory.createBackStore(rowMeta);
		}
		
		@Override
		protected Store _createStandaloneDataSetBackStore(RowMeta rowMeta) {
			return MMFactory.createStandaloneBackStore(rowMeta);
		}
		
		protected Store _createMergeJoinBufferStore(RowMeta rowMeta) {
			return MMFactory.createBackStore(rowMeta);
		}
		
		protected SortableStore _createSortBufferStore(RowMeta rowMeta, Comparator<Row> comparator) {
			return MMFactory.createMemeryBufferStore(rowMeta, comparator);
		}
		
		protected Store _createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
			// Order items whose field has NullType are dropped. For example, items on a NullType
			// field and on another field leave only the second item in the sort key.
			ArrayList<OrderItem> notNullOrderItems = new ArrayList<>();
			for(int i=0; i<orderItems.length; i++) {
				DataType dataType = rowMeta.getField(orderItems[i].expr).getDataType();
				if(! ( dataType instanceof NullType ) ) 
					notNullOrderItems.add(orderItems[i]);
			}
			// If no item is left, including when orderItems is empty, the result is a plain back
			// store. Otherwise the order store is wrapped so that copy() can materialize it.
			if(notNullOrderItems.size() > 0 ) {
				orderItems =  notNullOrderItems.toArray(new OrderItem[notNullOrderItems.size()]);
				return new StoreCopyWrapper(new MMOrderStore(rowMeta, orderItems));
			}
			return MMFactory.createBackStore(rowMeta);
		}
	}
	
	/**
	 * Heap-limit strategy that builds its stores directly and ignores fieldCount for both map
	 * stores.
	 */
	static class StoreFactoryHeapLimit extends StoreFactory {
		
		protected <K, V> HashMapStore<K, V> _createHashMapStore(int fieldCount) {
			return new SimpleHashMapStore<K, V>();
		}
		
		protected <K, V> MultiValueMapStore<K, V> _createMultiValueMapStore(int fieldCount) {
			return new SimpleMultiValueMapStore<K, V>();
		}

		public Store _createDataSetBackStore(RowMeta rowMeta) {
			return new SequenceStore(rowMeta);
		}
		
		@Override
		protected Store _createStandaloneDataSetBackStore(RowMeta rowMeta) {
			// Same SequenceStore as the back store, with the flag set to true for the standalone
			// request.
			return new SequenceStore(rowMeta, true);
		}
		
		public Store _createMergeJoinBufferStore(RowMeta rowMeta) {
			// Merge-join buffers use a heap merge-join store from HeapStoreFactory, with the flag
			// set to false.
			return new SequenceStore(rowMeta, HeapStoreFactory.createHeapMergeJoinStore(), false);
		}
		
		protected SortableStore _createSortBufferStore(RowMeta rowMeta, Comparator<Row> comparator) {
			// Sort buffers are ListStores, which sort lazily on first iteration.
			return new ListStore(rowMeta, comparator);
		}
		

		public Store _createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
			ArrayList<OrderItem> notNullOrderItems = new ArrayList<>();
			for(int i=0; i<orderItems.length; i++) {
				DataType dataType = rowMeta.getField(orderItems[i].expr).getDataType();
				if(! ( dataType instanceof NullType ) ) 
					notNullOrderItems.add(orderItems[i]);
			}
			if(notNullOrderItems.size() > 0 ) {
				orderItems =  notNullOrderItems.toArray(new OrderItem[notNullOrderItems.size()]);
				// Same NullType filtering as the memory-managed strategy, with TashaOrderStore as
				// the order store.
				return new StoreCopyWrapper(new TashaOrderStore(rowMeta, orderItems));
			}
			return new SequenceStore(rowMeta);
		}
	}
	
	

}
