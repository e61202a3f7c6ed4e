/*
 * Each instance takes the next value of a shared counter at construction, and toString returns
 * that fixed name. The static checks look only at leading '#' characters.
 */
package kd.bos.ksql.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Temporary names: #name is a local temporary table, ##name a global one; each instance is a new unique name.
 */
public final class UUTN {
	private static final AtomicLong SEQ = new AtomicLong();

	/**
	 * The counter is written in base 36 and upper-cased: 35 gives KSQL_UUTN_Z and 36 gives
	 * KSQL_UUTN_10.
	 */
	private final String name = "KSQL_UUTN_" + Long.toString(SEQ.incrementAndGet(), 36).toUpperCase();

	/** A new name, unique in this process, e.g. for the alias a derived table needs. */
	@Override
	public String toString() {
		return name;
	}

	public static boolean isTempTable(String name) {
		return name != null && name.startsWith("#");
	}

	public static boolean isGlobalTempTable(String name) {
		// A global name also passes isTempTable, because "##" starts with "#".
		return name != null && name.startsWith("##");
	}
}
