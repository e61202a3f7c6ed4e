/*
 * containHint scans a raw list, skips entries that are not KHint, and compares names ignoring
 * case. A null list gives false.
 */
package kd.bos.ksql.dom;

import java.util.List;

/**
 * Helpers over a statement's list of KHint.
 */
public final class KHints {
	private KHints() {
	}

	public static boolean containHint(List hints, String name) {
		if (hints == null) {
			return false;
		}
		for (Object hint : hints) {
			if (hint instanceof KHint && ((KHint) hint).getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
