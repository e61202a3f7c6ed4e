/*
 * Gives the list of action names for one request, for call statistics; it holds only the request
 * URI, with any query string cut off.
 */
package kd.bos.mservice.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从请求地址解析接口名(用于接口调用统计)
 */
public class ParsingUrlUtil {

	/**
	 * 请求的接口名列表, 第一个为请求地址本身(不含查询串)
	 */
	public static List<String> parseBatchInvokeAction(String requestURI, Map<String, String[]> parameterMap) {
		List<String> actions = new ArrayList<>(1);
		int pos = requestURI.indexOf('?');
		// For "/demo/a.do?x=1", indexOf gives 10 and the entry is "/demo/a.do"; a URI without '?'
		// is kept whole.
		actions.add(pos >= 0 ? requestURI.substring(0, pos) : requestURI);
		return actions;
	}
}
