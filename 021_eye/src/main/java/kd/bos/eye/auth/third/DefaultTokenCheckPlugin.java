/*
 * Verifies a third-party token by finding an HTTP endpoint in a system property keyed by the
 * request's source value. It sends every request parameter to that endpoint as a URL-encoded query
 * string, and accepts only a JSON reply whose code is "0". check drives the flow: it resolves the
 * URL, hands query building to createAuthUrl and per-value encoding to encodeParam, then parses
 * the body into AuthResponseInfo. A missing URL, a transport error or a parse error is logged and
 * returned as false rather than thrown.
 */
package kd.bos.eye.auth.third;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.eye.api.thirdauth.AuthResponseInfo;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 默认的第三方鉴权, url 可以通过系统参数配置
 */
public class DefaultTokenCheckPlugin implements TokenCheckPlugin {

    private static final String PLUGIN_PREFIX = "monitor.auth.plugin";
	private static final String URL_SUFFIX = "url";

	private final Log logger = LogFactory.getLog(DefaultTokenCheckPlugin.class);

	@Override
	public boolean check(Map<String, String> parm) {

		String source = parm.get("source");
		// For source "erp" the key read is monitor.auth.plugin.erp.url; a null source gives the
		// key monitor.auth.plugin.null.url.
		String authUrl = System.getProperty(PLUGIN_PREFIX + "." + source + "." + URL_SUFFIX);

		if (authUrl == null) {
			logger.error("Checking token by third http interface is failed! ERROR INFO: no url configured for source " + source);
			return false;
		}

		// The source entry is sent as well, because the whole map goes into the query.
		authUrl = createAuthUrl(parm, authUrl);

		String data;
		try {
			data = EyeHttpClients.get(authUrl);
		} catch (Exception e) {
			logger.error("Checking token by third http interface is failed! ERROR INFO: " + e);
			return false;
		}

		AuthResponseInfo authResponseInfo;
		try {
			authResponseInfo = JSONUtils.cast(data, AuthResponseInfo.class);
		} catch (Exception e) {
			logger.error("Casting response of checking token is failed! ERROR INFO: " + e);
			return false;
		}

		// Only the exact string "0" counts as success; any other code, or a null parse result,
		// denies.
		return authResponseInfo != null && authResponseInfo.getCode().equals("0");
	}

	/**
	 * create url for checking auth by third source
	 *
	 * @param parm    params given by third
	 * @param authUrl auth url given by third
	 * @return third auth url
	 */
	private String createAuthUrl(Map<String, String> parm, String authUrl) {

		StringBuilder checkTokenUrl = new StringBuilder(authUrl);
		checkTokenUrl.append('?');

		// k counts down the entries still to write so that '&' goes only between pairs: entries
		// a=1 and b=2 give url?a=1&b=2, and an empty map leaves url?.
		int k = parm.size();

		for (Map.Entry<String, String> entry : parm.entrySet()) {
			checkTokenUrl.append(encodeParam(entry.getKey())).append("=").append(encodeParam(entry.getValue()));
			// no separator after the last parameter
			if (k-- > 1) {
				checkTokenUrl.append("&");
			}
		}

		return checkTokenUrl.toString();
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null key or value into the text "null" before encoding; UTF-8
			// is required on every Java platform, so the catch only wraps the checked exception.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


}
