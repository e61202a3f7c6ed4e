/*
 * Static facade that forwards every call to the single generator installed through setIDGenner.
 * Any call made before a generator is installed throws NullPointerException.
 */
package kd.bos.xdb.id;

import java.util.Date;

public class IDUtil {
	private static IDGenner genner;

	public static void setIDGenner(IDGenner g) {
		genner = g;
	}

	public static long id() {
		return genner.id();
	}

	public static Date getCreateTime(long id) {
		return genner.getCreateTime(id);
	}

	public static Date getCreateTime(String id) {
		return genner.getCreateTime(id);
	}

	/**
	 * Returns the stringId36 form. No static accessor exists for stringId39.
	 */
	public static String stringId() {
		return genner.stringId36();
	}

}
