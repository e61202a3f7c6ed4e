package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in (stubs/) for the array helpers of the platform's entity layer (outside this tree): the members 006_bos calls.
 */
public class ArrayUtils {

	public static int indexOf(Object[] array, Object objectToFind) {
		for (int i = 0; array != null && i < array.length; i++) {
			if (Objects.equals(array[i], objectToFind)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean contains(Object[] array, Object objectToFind) {
		return indexOf(array, objectToFind) != -1;
	}
}
