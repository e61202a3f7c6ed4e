/*
 * Validates caller lock keys and converts them to store keys and back.
 */
package kd.bos.dlock;

import kd.bos.bundle.Resources;

public class DLockKeys {

	public static void checkAvailable(String key) {
		boolean b = checkKeyLength(key) && checkKeyContent(key);
		if (!b) {
			throw new IllegalArgumentException(Resources.getString("bos-dlock", "DLockKeys_0") + key); 
		}
	}

	private static boolean checkKeyLength(String key) {
		// Allowed length is 1 to 1024 characters. A null key fails here instead of throwing.
		return key != null && key.length() > 0 && key.length() <= 1024;
	}

	private static boolean checkKeyContent(String key) {
		return !".".equals(key) && !"..".equals(key) && !"/".equals(key) && key.indexOf('\n') == -1
				&& key.indexOf('\r') == -1;
	}
	
	public static String maskStoreKey(String key) {
		// Example: "a//b" becomes "a/@b_". unmaskStoreKey strips the trailing "_" and turns "/@"
		// back into "//".
		return key.replace("//", "/@") + '_';
	}
	
	public static String unmaskStoreKey(String key) {
		return (key.endsWith("_") ? key.substring(0, key.length()-1) : key).replace("/@", "//");
	}
}
