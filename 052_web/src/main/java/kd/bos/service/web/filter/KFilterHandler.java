/*
 * Holds one configured filter with the name, order and url patterns used to pick and sort it. It
 * also implements the servlet-style url matching that KServletHandler reuses.
 */
package kd.bos.service.web.filter;

import java.util.List;

/**
 * A loaded KFilter with its name, order and url patterns.
 */
public class KFilterHandler {

	private String name;

	private int order;

	private KFilter filter;

	/**
	 * Set through setUrlPartten; isMatch throws NullPointerException if it was never set.
	 */
	private List<String> urlPartten;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public KFilter getFilter() {
		return filter;
	}

	public void setFilter(KFilter filter) {
		this.filter = filter;
	}

	public void setUrlPartten(List<String> urlPartten) {
		this.urlPartten = urlPartten;
	}

	public boolean isMatch(String uri) {
		return isMatch(urlPartten, uri);
	}

	/**
	 * Servlet-style url patterns: "/*" matches all, "/a/*" matches "/a" and below it, "*.do"
	 * matches the suffix, anything else matches exactly.
	 */
	public static boolean isMatch(List<String> patterns, String uri) {
		// Patterns are tried in order and the first match wins, so an empty list matches nothing.
		for (String pattern : patterns) {
			pattern = pattern.trim();
			if (pattern.endsWith("/*")) {
				String prefix = pattern.substring(0, pattern.length() - 2);
				if (uri.equals(prefix) || uri.startsWith(prefix + "/")) {
					return true;
				}
			} else if (pattern.startsWith("*.")) {
				// Example: *.do keeps .do, so /x/y.do matches; the suffix is compared over the
				// whole uri.
				if (uri.endsWith(pattern.substring(1))) {
					return true;
				}
			} else if (pattern.equals(uri)) {
				return true;
			}
		}
		return false;
	}
}
