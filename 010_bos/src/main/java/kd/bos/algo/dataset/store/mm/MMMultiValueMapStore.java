/*
 * Multi-value form of the hash map store: each key maps to a list of values, and memory quote is
 * charged per value added rather than per key. Quote accounting with the listener and MMMapLimit,
 * and the one-time release on close, work as in the single-value store.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.store.MultiValueMapStore;
import kd.bos.algo.env.ThreadContext;

public class MMMultiValueMapStore<K, V> implements MultiValueMapStore<K, V> {
	private HashMap<K, List<V>> map;
	private final int oneQuoteRows;
	private final QuoteListener listener;
	private int size;
	private int quote;
	private boolean closed;

	public MMMultiValueMapStore(int fieldCount, QuoteListener listener) {
		map = new HashMap<>();
		QuoteCalculator quoteCalculator = MMFactory.getQuoteCalculator();
		oneQuoteRows = quoteCalculator.calcOneQuoteRows(fieldCount);
		this.listener = listener;
		ThreadContext.getCurrent().addCloseable(this);
	}

	@Override
	public void put(K key, V value) {
		// Every put appends, so size counts values: a key written 3 times adds 3 toward the next
		// quote step.
		List<V> list = this.map.get(key);
		if (list == null) {
			list = new ArrayList<>();
			this.map.put(key, list);
		}
		list.add(value);

		size++;
		// With oneQuoteRows 200, the 200th, 400th and each later multiple of 200 values takes one
		// more quote.
		if ((size % oneQuoteRows) == 0) {
			quote++;
			MMMapLimit.incr();
			try {
				listener.quoteInc(1);
			} catch (MemoryAllocateException e) {
			}
		}
	}

	@Override
	public List<V> get(K key) {
		return map.get(key);
	}

	@Override
	public void close() {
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
	public Iterator<K> keyIterator() {
		return map.keySet().iterator();
	}
}
