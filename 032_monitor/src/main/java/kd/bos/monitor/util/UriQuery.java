/*
 * Splits a raw query string into names and values without URL-decoding either of them.
 */
package kd.bos.monitor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A query string as a map: "a=1&b" gives a=1 and b="". The value of a repeated name is its last.
 */
public class UriQuery {

	public static Map<String, String> toMap(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		// Only the first "=" splits, so "a=b=c" gives a="b=c"; "a=1&&b" also stores "" under an
		// empty name, while split drops a trailing empty pair, so "a=1&" gives only a.
		for (String pair : query.split("&")) {
			int pos = pair.indexOf('=');
			if (pos < 0) {
				map.put(pair, "");
			} else {
				map.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}
		return map;
	}
}
