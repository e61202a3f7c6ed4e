package kd.bos.xdb.util;

import java.util.Comparator;

/**
 * Orders table suffixes: all-digit suffixes sort numerically and come before non-numeric ones,
 * with ties broken by plain string order. For example, "2" comes before "10", which comes before
 * "a", and "007" comes before "7".
 */
public final class TableSuffixNameComparator implements Comparator<String> {

	public static final TableSuffixNameComparator INSTANCE = new TableSuffixNameComparator();
	
	@Override
	public int compare(String o1, String o2) {
		int d1 = o1.matches("\\d+") ? Integer.parseInt(o1) : Integer.MAX_VALUE;
		int d2 = o2.matches("\\d+") ? Integer.parseInt(o2) : Integer.MAX_VALUE;
		int ret = d1 - d2;
		if(ret == 0) {
			return o1.compareTo(o2);
		}
		return ret;
	}
}
