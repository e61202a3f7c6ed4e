/*
 * Uses the same scheme as Base36Coder over 39 symbols: '+' is 0, '/' is 1, '0' to '9' are 2 to 11,
 * '=' is 12 and 'A' to 'Z' are 13 to 38, so toString(39) yields "/+".
 */
package kd.bos.id;

public class Base39Coder {
	
	private static final char[] CHARS = "+/0123456789=ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final int RADIX = CHARS.length;
	private static final int[] VALUES = new int[CHARS[RADIX - 1] + 1];

	static {
		for (int i = 0; i < CHARS[RADIX - 1]; i++) {
			VALUES[i] = -1;
		}
		int i = 0;
		for (char ch : CHARS) {
			VALUES[ch] = i++;
		}
	}

	public static long toLong(String s) {
		try {
			long v = 0;

			for (char ch : s.toCharArray()) {
				int vch = VALUES[ch];
				if (vch == -1) {
					throw new IllegalArgumentException("ID " + s + " has unreconized character: " + ch);
				}
				v = v * RADIX + vch;
			}
			return v;
		}catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("ID "+s+" has unreconized character",e);
		}
	}

	/**
	 * Capacity 12 fits the longest non-negative long, since 39^12 exceeds Long.MAX_VALUE.
	 */
	public static String toString(long v) {
		StringBuilder sb = new StringBuilder(12);

		do {
			sb.append(CHARS[(int) (v % RADIX)]);
			v /= RADIX;
		} while (v != 0);

		return sb.reverse().toString();
	}
}
