package kd.bos.xdb.util;

import java.util.List;

/**
 * A fixed-capacity circular queue. first points to the slot before the head and last points to the
 * tail; both start at -1 and wrap to 0 at len. With ringSize 3, adding a, b and c sets last to 2;
 * removeFirst then moves first to 0 and returns a. add performs no capacity check and removeFirst
 * performs no emptiness check, so callers must keep size within 0..len.
 */
public final class RingList<T> {

	private Object[] data;
	private final int len;
	private int first = -1;
	private int last = -1;
	private int size;

	public RingList(int ringSize) {
		this.size = 0;
		this.data = new Object[ringSize];
		this.len = ringSize;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return this.size == 0;
	}

	public void add(T value) {
		++this.size;
		if (++this.last == this.len) {
			this.last = 0;
		}
		this.data[this.last] = value;
	}

	public void addAll(List<T> all) {
		for (T obj : all) {
			add(obj);
		}
	}

	@SuppressWarnings("unchecked")
	public T removeFirst() {
		--this.size;
		if (++this.first == len) {
			this.first = 0;
		}
		// The slot is cleared so the ring holds no reference to a removed element.
		T obj = (T) this.data[this.first];
		this.data[this.first] = null;
		return obj;
	}

	@SuppressWarnings("unchecked")
	public T peekFirst() {
		if(size == 0) {
			return null;
		}
		// The head is the slot after first, wrapping to 0 at the end of the array.
		int i = this.first + 1;
		if(i == this.len) {
			return (T) this.data[0];
		}
		return (T) this.data[i];
	}
	
	public T getFirst() {
		return peekFirst();
	}
	
	@SuppressWarnings("unchecked")
	public T getLast() {
		return (T) this.data[this.last];
	}

	public void clear() {
		this.size = 0;
		this.first = -1;
		this.last = -1;
		for (int i = 0; i < this.len; ++i) {
			this.data[i] = null;
		}
	}

	/**
	 * Copies all.len slots, so this ring must be at least as large as the source.
	 */
	public void copyData(RingList<T> all) {
		System.arraycopy(all.data, 0, this.data, 0, all.len);
		this.size = all.size;
		this.first = all.first;
		this.last = all.last;
	}

	/**
	 * Swaps the two backing arrays instead of copying them. The source is left empty with this
	 * ring's cleared buffer. Because len is not swapped, both rings need the same capacity.
	 */
	public void copyDataAndClear(RingList<T> all) {
		if (this.size > 0) {
			for (int i = 0; i < this.len; ++i) {
				this.data[i] = null;
			}
		}
		Object[] buf = this.data;
		this.data = all.data;
		all.data = buf;
		this.size = all.size;
		this.first = all.first;
		this.last = all.last;
		all.size = 0;
		all.first = -1;
		all.last = -1;
	}

}
