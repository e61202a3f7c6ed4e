/*
 * Contract for a serializable set of int indices with add, test and remove, size queries, in-place
 * and/or with another set, and iteration.
 */
package kd.bos.algo.util.bitset;

import java.io.Serializable;
import java.util.Iterator;

public interface IntBitSet extends Serializable {
	public void set(int index);

	public boolean get(int index);

	public void remove(int index);

	public int cardinality();

	public int memorySize();

	public void and(IntBitSet another);

	public void or(IntBitSet another);

	public Iterator<Integer> iterator();

}
