/*
 * Helpers that turn Long collections into primitive arrays, cut parameter arrays into fixed-size
 * batches, and render parameters as a short, truncated string for display.
 */
package kd.bos.xdb.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ArrayUtil {

	public static final long[] EMPTY_INDEXIES = new long[0];

	/**
	 * An empty collection returns the shared EMPTY_INDEXIES instance instead of a new array. A
	 * null element fails when it is unboxed.
	 */
	public static long[] toArray(Collection<Long> vs) {
		int n = vs.size();
		if(n == 0) {
			return EMPTY_INDEXIES;
		}
		long[] ret = new long[n];
		int i = 0;
		for(Long v : vs) {
			ret[i++] = v.longValue();
		}
		return ret;
	}

	/**
	 * An input no longer than batchSize comes back as a singleton list holding the same array, not
	 * a copy. Otherwise it is cut into consecutive chunks. For example, 5 items with batchSize 2
	 * give [a,b], [c,d] and [e].
	 */
	public static List<Object[]> split(Object[] pks, int batchSize) {
		if (pks.length <= batchSize) {
			return Collections.singletonList(pks);
		}
		int n = pks.length;
		List<Object[]> ret = new ArrayList<>(n / batchSize + 1);
		List<Object> list = new ArrayList<>(batchSize);
		for (int i = 0; i < n; ++i) {
			// A batch is flushed whenever i reaches a multiple of batchSize, but not at i = 0. The
			// loop never flushes the last partial batch, so the check after it does.
			if (i % batchSize == 0 && i != 0) {
				ret.add(list.toArray());
				list.clear();
			}
			list.add(pks[i]);
		}
		if (!list.isEmpty()) {
			ret.add(list.toArray());
		}
		return ret;
	}

	/**
	 * Shows at most 50 parameters. Strings are single-quoted, and an array shows at most 10 of its
	 * elements. Anything cut off ends with "...(n)", where n is the full length. For example, an
	 * int array of 12 elements prints as [1,...,10...(12)].
	 */
	public static String toParameterString(Object[] params) {
		if(params == null || params.length == 0) {
			return "";
		}
		int len = Math.min(50, params.length);
		StringBuilder s = new StringBuilder(len * 8);
		for(int i = 0; i < len; ++i) {
			if(i > 0) {
				s.append(',');
			}
			Object param = params[i];
			if(param instanceof String) {
				s.append('\'').append(param).append('\'');
			}else if(param != null && param.getClass().isArray()){
				int plen = Array.getLength(param);
				int glen = Math.min(10, plen);
				s.append('[');
				for(int j = 0; j < glen; ++j) {
					if(j > 0) {
						s.append(',');
					}
					s.append(Array.get(param, j));
				}
				if(glen < plen) {
					s.append("...(").append(plen).append(')');
				}
				s.append(']');
			}else {
				s.append(param);
			}
		}
		if(len < params.length) {
			s.append("...(").append(params.length).append(')');
		}
		return s.toString();
	}

}
