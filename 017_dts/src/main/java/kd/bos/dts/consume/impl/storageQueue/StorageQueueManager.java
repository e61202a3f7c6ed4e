/*
 * Keeps one StorageQueue per account id, created on the first request. The CAccountInfo from that
 * first call fixes the tenant that the queue's task later uses.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.consume.CAccountInfo;

public class StorageQueueManager {

	private static Map<String, StorageQueue<Map<String, Object>>> queues = new ConcurrentHashMap<>();

	public static StorageQueue<Map<String, Object>> getStorageQueue(CAccountInfo cinfo) {
		return queues.computeIfAbsent(cinfo.getAccountid(), accountid -> {
			return new StorageQueue<>(cinfo);
		});
	}

}
