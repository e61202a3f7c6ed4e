/*
 * HashMap-backed store that charges memory quote as distinct keys arrive: every oneQuoteRows new
 * keys it takes one quote from the listener and one count in MMMapLimit, and close hands the whole
 * tally back in one step. It registers with the thread context so the context can close it as
 * well.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.dataset.store.HashMapStore;
import kd.bos.algo.env.ThreadContext;

public class MMHashMapStore<K, V> implements HashMapStore<K, V> {
	private HashMap<K, V> map;
	private final int oneQuoteRows;
	private final QuoteListener listener;
	private int size;
	private int quote;
	private boolean closed;

	public MMHashMapStore(int fieldCount, QuoteListener listener) {
		map = new HashMap<>();
		QuoteCalculator quoteCalculator = MMFactory.getQuoteCalculator();
		oneQuoteRows = quoteCalculator.calcOneQuoteRows(fieldCount);
		this.listener = listener;
		ThreadContext.getCurrent().addCloseable(this);
	}

	@Override
	public void put(K key, V value) {
		// putIfAbsent keeps the first value for a key, and a duplicate key leaves the map and
		// counters unchanged; with oneQuoteRows 500, the 500th and 1000th distinct keys each add
		// one quote.
		V old = this.map.putIfAbsent(key, value);
		if (old == null) {
			size++;
			if ((size % oneQuoteRows) == 0) {
				quote++;

				MMMapLimit.incr();
				try {
					listener.quoteInc(1);
				} catch (MemoryAllocateException e) {
				}
			}
		}
	}

	@Override
	public V get(K key) {
		return map.get(key);
	}

	@Override
	public void close() {
		// The closed flag makes repeated close calls release the quote only once.
		if (!closed) {
			closed = true;
			if (quote > 0) {
				listener.quoteDec(quote);
				MMMapLimit.decr(quote);
				quote = 0;
			}
			ThreadContext.getCurrent().removeCloseable(this);
		}
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}

	@Override
	public Iterator<Map.Entry<K, V>> entryIterator() {
		return map.entrySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
