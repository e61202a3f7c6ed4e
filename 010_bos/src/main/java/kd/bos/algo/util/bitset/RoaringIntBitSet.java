/*
 * Implements IntBitSet by passing each call to a RoaringBitmap: set, get and remove map to add,
 * contains and remove, and the bitmap's own size estimate is reported as memory size.
 */
package kd.bos.algo.util.bitset;

import java.util.Iterator;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

public class RoaringIntBitSet implements IntBitSet {

	private static final long serialVersionUID = -3752561352285735073L;
	private RoaringBitmap roar = new RoaringBitmap();

	@Override
	public void set(int index) {
		roar.add(index);
	}

	@Override
	public boolean get(int index) {
		return roar.contains(index);
	}

	@Override
	public void remove(int index) {
		roar.remove(index);
	}

	@Override
	public int cardinality() {
		return roar.getCardinality();
	}

	/**
	 * The argument must be a RoaringIntBitSet or the cast throws ClassCastException; this set is
	 * changed in place while the argument is left as it was.
	 */
	@Override
	public void and(IntBitSet another) {
		roar.and(((RoaringIntBitSet) another).roar);
	}

	@Override
	public void or(IntBitSet another) {
		roar.or(((RoaringIntBitSet) another).roar);
	}

	/**
	 * Wraps the primitive iterator and boxes each value; remove is not overridden, so it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Iterator<Integer> iterator() {
		IntIterator iter = roar.getIntIterator();
		return new Iterator<Integer>() {

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Integer next() {
				return iter.next();
			}

		};
	}

	@Override
	public int memorySize() {
		return roar.getSizeInBytes();
	}
}
