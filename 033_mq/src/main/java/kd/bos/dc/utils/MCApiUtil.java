/*
 * Makes one HTTP call to the MC base URL and unwraps its JSON envelope. Failures fall into three
 * kinds: a missing base URL (configNotFound), a transport failure (apiIO, with the cause kept),
 * and a reply that parses to null or reports a false status.
 */
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 调用管理中心(MC, 配置中心)的接口: 地址取 mc.server.url, 加接口路径 api。
 * 应答为 JSON {"status": true|false, "data": ..., "errorCode": "...", "message": "..."}: 成功时返回 data,
 * 失败时抛出带其 errorCode 的 KDException(626: 没有该数据)。
 */
public class MCApiUtil {

	private MCApiUtil() {
	}

	/**
	 * @param post   true 以 JSON 请求体 POST 参数, false 以查询串 GET
	 * @param header 请求头, 可为 null
	 */
	public static Object getMCAPIInfo(String api, boolean post, Map<String, String> header, Map<String, Object> params) {
		String mcUrl = System.getProperty("mc.server.url");
		if (StringUtils.isEmpty(mcUrl)) {
			throw new KDException(BosErrorCode.configNotFound, "mc.server.url");
		}
		// Joins without doubling the slash, so "base/" + "/api/x" gives "base/api/x". Other forms
		// are joined as they are, so "base" + "api/x" gets no slash between them.
		String url = mcUrl.endsWith("/") && api.startsWith("/") ? mcUrl + api.substring(1) : mcUrl + api;
		String response;
		try {
			response = post ? HttpClientUtils.postjson(url, header, JSON.toJSONString(params))
					: HttpClientUtils.get(url, header, params);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.apiIO, "call mc api " + api + " fail: " + e.getMessage());
		}
		JSONObject result = JSON.parseObject(response);
		// getBooleanValue reads a missing status as false, so a reply without status is a failure.
		if (result == null || !result.getBooleanValue("status")) {
			String code = result == null ? null : result.getString("errorCode");
			String message = result == null ? response : result.getString("message");
			// The reply's own errorCode becomes the error code, with null when nothing parsed. In
			// that case the raw response text is the message.
			throw new KDException(new ErrorCode(code, "%s"), api + ": " + message);
		}
		return result.get("data");
	}
}
