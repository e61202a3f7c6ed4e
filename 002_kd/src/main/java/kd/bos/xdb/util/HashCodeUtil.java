package kd.bos.xdb.util;

import kd.bos.xdb.sharding.strategy.ShardingValuesKey;

/**
 * Maps values to non-negative ints using String.hashCode, and maps a key into a bucket range.
 */
public final class HashCodeUtil {
	
	public static int getHashCode(Object[] values) {
		String shcode = ShardingValuesKey.key(values);
		int hcode = hashAlgorithm(shcode);
		// Math.abs(Integer.MIN_VALUE) stays negative, so that value is mapped to MAX_VALUE.
		if(hcode == Integer.MIN_VALUE) {
			return Integer.MAX_VALUE;
		}
		return Math.abs(hcode);
	}
	
	public static int getHashCodeSingle(Object value) {
		int hcode = hashAlgorithm(String.valueOf(value));
		if (hcode == Integer.MIN_VALUE) {
			return Integer.MAX_VALUE;
		}
		return Math.abs(hcode);
	}
	
	private static int hashAlgorithm(String s) {
		return s.hashCode();
	}

	/**
	 * Folds the high bits into the low bits, then masks with mod - 1. This equals a modulo only
	 * when mod is a power of two; for mod 8 the result falls in 0 to 7. A null key always gives 0.
	 */
	public static long getHashMod(Object key, int mod) {
		int h = getHashCode(new Object[] {key});
		int t = key == null ? 0 : (h ^ (h << 16));
		return (mod - 1) & t;
	}
}
