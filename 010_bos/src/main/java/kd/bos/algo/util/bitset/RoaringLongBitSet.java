/*
 * Implements LongBitSet over a Roaring64NavigableMap, passing each operation straight through and
 * reporting 64-bit counts and size estimates.
 */
package kd.bos.algo.util.bitset;

import java.util.Iterator;

import org.roaringbitmap.longlong.LongIterator;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class RoaringLongBitSet implements LongBitSet {

	private static final long serialVersionUID = -4538270033899009766L;
	private Roaring64NavigableMap roar = new Roaring64NavigableMap();

	@Override
	public void set(long index) {
		roar.add(index);
	}

	@Override
	public boolean get(long index) {
		return roar.contains(index);
	}

	@Override
	public void remove(long index) {
		// removeLong is the map's long-index removal, the counterpart of the add used by set.
		roar.removeLong(index);
	}

	@Override
	public long cardinality() {
		return roar.getLongCardinality();
	}

	@Override
	public long memorySize() {
		return roar.getLongSizeInBytes();
	}

	@Override
	public void and(LongBitSet another) {
		// The argument must be a RoaringLongBitSet or the cast throws ClassCastException; only
		// this set is changed.
		roar.and(((RoaringLongBitSet) another).roar);
	}

	@Override
	public void or(LongBitSet another) {
		roar.or(((RoaringLongBitSet) another).roar);
	}

	@Override
	public Iterator<Long> iterator() {
		// Wraps the map's primitive long iterator, boxing each value; remove is not overridden and
		// so throws UnsupportedOperationException.
		LongIterator iter = roar.getLongIterator();
		return new Iterator<Long>() {

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Long next() {
				return iter.next();
			}

		};
	}

}
