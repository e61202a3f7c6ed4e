/*
 * Joins the elements' toString forms with the delimiter, e.g. [1, 2] and "-" give "1-2"; an empty
 * list gives "".
 */
package kd.bos.kdtx.common.util;

import java.util.List;

@Deprecated
public class ParamUtils {

	public static String getSplitParams(String delimiter, List<Object> src) {

		return String.join(delimiter, intToStrs(src));
	}

	private static String[] intToStrs(List<Object> src) {
		String[] vals = new String[src.size()];
		for (int i = 0; i < src.size(); i++) {
			vals[i] = src.get(i).toString();
		}

		return vals;
	}

}
