/*
 * Post-processes UriQuery.toMap so that callers get no empty-name entry from an empty pair.
 */
package kd.bos.eye.util;

import java.util.Map;

import kd.bos.monitor.util.UriQuery;

/**
 * A query string as a map (see UriQuery): "a=1&b" gives a=1 and b="". Empty pairs ("a=1&&b") give
 * no entry. Values are not decoded.
 */
public class EyeUriQuery extends UriQuery {

	public static Map<String, String> toMap(String query) {
		Map<String, String> map = UriQuery.toMap(query);
		// The two-argument remove drops "" only when it maps to "", so an empty name with a
		// non-empty value is kept.
		map.remove("", "");
		return map;
	}
}
