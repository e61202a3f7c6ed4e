/*
 * A string helper in which only the first character changes, so "nAME" gives "NAME".
 */
package kd.sdk.kingscript.util;

public final class BeanUtil {

    /**
     * "name" gives "Name"; null and "" are returned as they are.
     */
    public static String firstLetterUpperCase(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
