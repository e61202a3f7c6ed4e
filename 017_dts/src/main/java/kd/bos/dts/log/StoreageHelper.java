/*
 * Points the status and monitor logs at the "dtslog" region through the shared ESAccess cache, so
 * they reuse its client.
 */
package kd.bos.dts.log;

import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.dts.impl.fulltext.access.ESAccess;

/**
 * Where the status and monitor logs are kept: the index "dts_monitor_log" on the Elasticsearch of
 * the region "dtslog" (dts.es.dtslog.url, else dts.es.url).
 */
public class StoreageHelper {

	public static final String indexName = "dts_monitor_log";

	public static final String REGION = "dtslog";

	public static boolean isEnable() {
		// A present but blank setting still counts as enabled; ESAccess.get then throws, and the
		// reporter's write catches and logs that.
		return ESAccess.getUrl(REGION) != null;
	}

	public static RestHighLevelClient getRestClient() {
		return ESAccess.get(REGION).getClient();
	}
}
