package kd.bos.xdb.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders IN-clause parameters and sorts an array in place only when it is uniformly strings, or
 * uniformly Integer and Long values.
 */
public class InParamComparator implements Comparator<Object> {

	private static final InParamComparator instance = new InParamComparator();

	public static InParamComparator getInstance() {
		return instance;
	}

	/**
	 * Nulls sort first and strings compare lexicographically. Integer values are widened to Long,
	 * so 3 and 3L compare as equal and 2 sorts before 5L. Any other pair of types returns 0 and is
	 * treated as equal.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}

		if (o1 instanceof String && o2 instanceof String) {
			return ((String) o1).compareTo((String) o2);
		}

		if (o1 instanceof Integer) {
			o1 = Long.valueOf(((Integer) o1).longValue());
		}
		if (o2 instanceof Integer) {
			o2 = Long.valueOf(((Integer) o2).longValue());
		}
		if (o1 instanceof Long && o2 instanceof Long) {
			return ((Long) o1).compareTo((Long) o2);
		}

		return 0;
	}

	/**
	 * The class of the first element decides the allowed set. A String first requires all strings,
	 * while an Integer or Long first accepts any mix of the two. Null or empty input is never
	 * sorted.
	 */
	public static boolean isAllowSort(Object[] array) {
		if (array == null || array.length == 0) {
			return false;
		}
		Object first = array[0];
		if (first.getClass().equals(String.class)) {
			return checkArrayItemClass(array, new Class<?>[] { String.class });
		} else if (first.getClass().equals(Long.class) || first.getClass().equals(Integer.class)) {
			return checkArrayItemClass(array, new Class<?>[] { Long.class, Integer.class });
		} else {
			return false;
		}
	}

	/**
	 * Requires an exact class match, so subclasses are rejected. Any null element makes the array
	 * unsortable.
	 */
	public static boolean checkArrayItemClass(Object[] array, Class<?>[] allowClass) {
		for (Object o : array) {
			if (o == null) {
				return false;
			}
			boolean allow = false;
			for (Class<?> aClass : allowClass) {
				if (o.getClass().equals(aClass)) {
					allow = true;
					break;
				}
			}
			if (!allow) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any exception from the sort is swallowed, so the caller gets no signal.
	 */
	public static void trySort(Object[] array) {
		if (isAllowSort(array)) {
			try {
				Arrays.sort(array, getInstance());
			} catch (Exception e) {
			}
		}
	}
}
