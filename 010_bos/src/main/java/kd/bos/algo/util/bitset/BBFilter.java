/*
 * Marks and tests points of a multi-dimensional grid by folding each coordinate tuple into one
 * long offset kept in a LongBitSet.
 */
package kd.bos.algo.util.bitset;

public class BBFilter {

	private int[] cards;
	private LongBitSet bitSet;

	public BBFilter(int[] cards) {
		this.cards = cards;
		this.bitSet = BitSetFactory.createLong();
	}

	/**
	 * Mixed-radix fold: cards {3,4,5} with coords {2,1,3} give 2*4+1=9, then 9*5+3=48; cards[0] is
	 * never read, and coordinates are not range-checked.
	 */
	private long getOffset(int[] coords) {
		long l = coords[0];
		for (int i = 1; i < coords.length; i++) {
			l = l * cards[i] + coords[i];
		}
		return l;
	}

	public void set(int[] coords) {
		long offset = getOffset(coords);
		bitSet.set(offset);
	}

	public boolean get(int[] coords) {
		long offset = getOffset(coords);
		return bitSet.get(offset);
	}

}
