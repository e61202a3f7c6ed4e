/*
 * Shares one QueueMeta per cinfo.key() across the storage queues. getQueueMeta is synchronized, so
 * concurrent first calls for the same key get the same instance. The map is static, so the
 * instance built by load() holds no state of its own.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.consume.CAccountInfo;

public class StorageQueueStaus implements Serializable {

	private static final long serialVersionUID = 9165957494697803723L;

	public static final StorageQueueStaus instance = load();

	private static Map<String, QueueMeta> queueMetas = new ConcurrentHashMap<>();

	private static StorageQueueStaus load() {
		StorageQueueStaus se = new StorageQueueStaus();
		return se;
	}

	private static void store() {
	}

	public static synchronized QueueMeta getQueueMeta(CAccountInfo cinfo) {
		String key = cinfo.key();
		QueueMeta qmeta = queueMetas.get(key);
		if (qmeta == null) {
			qmeta = new QueueMeta(cinfo);
			queueMetas.put(key, qmeta);
			store();
		}

		return qmeta;
	}
}
