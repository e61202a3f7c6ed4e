/*
 * Drains one account's storage queue on a pool thread. It sets the thread's request context to the
 * queue's account and tenant and takes a batch of up to 5000 items. For each item, in queue order,
 * it runs ConsumeExecutor and then acknowledges the message id.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.consume.CAccountInfo;
import kd.bos.dts.consume.impl.ConsumeExecutor;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DeleteDataSyncValue;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.UpdateDataSyncValue;

public class DtsDataConsumerAsyncTask<E> implements Runnable {

	private final StorageQueue<E> storageQueue;
	private CAccountInfo cinfo;

	public DtsDataConsumerAsyncTask(CAccountInfo cinfo, StorageQueue<E> storageQueue) {
		this.storageQueue = storageQueue;
		this.cinfo = cinfo;
	}

	@Override
	public void run() {
		// One task object serves its queue and can be handed to the pool many times, so locking on
		// it keeps two batches for the same account from running together.
		synchronized (this) {
			RequestContext rc = RequestContext.getOrCreate();
			rc.setAccountId(cinfo.getAccountid());
			rc.setTenantId(cinfo.getTenantid());

			List<QueueItem<E>> ls = storageQueue.dequeue();
			List<Object> rls = new ArrayList<>();
			Map<String, Object> rmap = new HashMap<>();
			for (QueueItem<E> qi : ls) {
				@SuppressWarnings("unchecked")
				Map<String, Object> message = (Map<String, Object>) qi.getValue();
				parse(rls, rmap, message);
				ConsumeExecutor.consume(message);
				storageQueue.ack(qi.getMessageId());
			}
		}
	}

	private void parse(List<Object> rls, Map<String, Object> rmap, Map<String, Object> m) {
		DataSyncValue value = (DataSyncValue) m.get("datasyncvalue");
		if (!(value instanceof InsertDataSyncValue || value instanceof UpdateDataSyncValue
				|| value instanceof DeleteDataSyncValue)) {
			rls.add(value);
		}
	}
}
