/*
 * Derives per-account index names from the current request context.
 */
package kd.bos.fulltext.common.util;

import kd.bos.context.RequestContext;

public class CommonUtil {

	/**
	 * Each account has its own indexes per region: "&lt;account id&gt;_&lt;region&gt;", in lower case
	 * as index names must be.
	 */
	public static String getIndexNamePrefix(String region) {
		// Account "ABC" in region "Default" gives the prefix "abc_default".
		return (RequestContext.get().getAccountId() + "_" + region).toLowerCase();
	}
}
