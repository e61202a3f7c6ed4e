/*
 * Single place that picks the bit set implementation for int and long members.
 */
package kd.bos.algo.util.bitset;

/**
 * Creates the bit sets the engine uses.
 */
public final class BitSetFactory {

    private BitSetFactory() {
    }

    /**
     * Each call returns a new empty set.
     */
    public static IntBitSet createInt() {
        return new RoaringIntBitSet();
    }

    public static LongBitSet createLong() {
        return new RoaringLongBitSet();
    }
}
