/*
 * Converts between non-negative longs and uppercase base-36 strings, with VALUES as the reverse
 * lookup of CHARS; toLong("1Z") gives 1*36+35 = 71, and toString(71) gives back "1Z".
 */
package kd.bos.id;

public final class Base36Coder {

	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final int RADIX = CHARS.length;
	private static final int[] VALUES = new int[CHARS[RADIX - 1] + 1];

	static {
		// Marks every slot below 'Z' as invalid; the next loop gives each digit and letter its
		// position.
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

			// A character above 'Z', such as a lowercase letter, falls outside VALUES and becomes
			// an IllegalArgumentException; the unchecked multiply wraps on too many digits.
			for (char ch : s.toCharArray()) {
				int vch = VALUES[ch];
				if (vch == -1) {
					throw new IllegalArgumentException("ID " + s + " has unreconized character: " + ch);
				}
				v = v * RADIX + vch;
			}
			return v;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("ID " + s + " has unreconized character", e);
		}
	}

	public static String toString(long v) {
		StringBuilder sb = new StringBuilder(13);

		do {
			sb.append(CHARS[(int) (v % RADIX)]);
			v /= RADIX;
		} while (v != 0);

		return sb.reverse().toString();
	}
}
