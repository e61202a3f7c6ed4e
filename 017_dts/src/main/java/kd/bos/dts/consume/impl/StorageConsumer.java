/*
 * Queues each message instead of processing it. The account and tenant from the current
 * RequestContext select the per-account StorageQueue, whose async task later runs ConsumeExecutor
 * with that context restored.
 */
package kd.bos.dts.consume.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.consume.CAccountInfo;
import kd.bos.dts.consume.Consumer;
import kd.bos.dts.consume.impl.storageQueue.StorageQueueManager;

public class StorageConsumer implements Consumer {

	@Override
	public void consum(Map<String, Object> m) {
		RequestContext rc = RequestContext.get();
		String accountid = rc.getAccountId();
		String tenantid = rc.getTenantId();
		CAccountInfo cainfo = new CAccountInfo(accountid,tenantid);
		StorageQueueManager.getStorageQueue(cainfo).enqueue(m);
	}

}
