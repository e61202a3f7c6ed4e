/*
 * Keeps one shared formatter that turns a list of statement hints into comment text; dialect
 * subclasses inherit the formatting and expose their own shared instance.
 */
package kd.bos.ksql.formater;

import java.util.List;
import kd.bos.ksql.dom.SqlObject;

/**
 * Writes the hints of a statement as a /*+ ... *&#47; comment after its leading keyword.
 */
public class DMHints {
	private static final DMHints INSTANCE = new DMHints();

	/**
	 * Protected rather than private so dialect subclasses can extend it; callers go through
	 * getInstance.
	 */
	protected DMHints() {
	}

	public static DMHints getInstance() {
		return INSTANCE;
	}

	public void formatHints(List hints, SqlObject node, StringBuilder buffer) {
		buffer.append(formatHints(hints, node));
	}

	/** The hint comment with a leading space, or an empty string when there are no hints. */
	public String formatHints(List hints, SqlObject node) {
		// Null is treated like an empty list.
		if (hints == null || hints.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" /*+ ");
		for (Object hint : hints) {
			sb.append(hint).append(' ');
		}
		return sb.append("*/").toString();
	}
}
