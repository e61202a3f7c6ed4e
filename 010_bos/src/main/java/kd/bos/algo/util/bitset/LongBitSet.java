/*
 * Same contract as IntBitSet but with long indices and long counts; BBFilter keeps its folded grid
 * offsets in one.
 */
package kd.bos.algo.util.bitset;

import java.io.Serializable;
import java.util.Iterator;

public interface LongBitSet extends Serializable {
	public void set(long index);

	public boolean get(long index);

	public void remove(long index);

	public long cardinality();

	public long memorySize();

	public void and(LongBitSet another);

	public void or(LongBitSet another);

	public Iterator<Long> iterator();
}
