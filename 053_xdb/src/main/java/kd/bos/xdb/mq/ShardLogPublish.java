/*
 * Passes each operation log line of a sharding task to ShardLogRepository. All callers share one
 * eagerly built instance, which they reach through get().
 */
package kd.bos.xdb.mq;

import kd.bos.xdb.repository.ShardLogRepository;

/**
 * Publishes the operation log of the sharding tasks. No message queue carries it in this tree: the
 * line goes straight to t_cbs_shard_log.
 */
public final class ShardLogPublish {

	/**
	 * Built when the class loads and holds no state, so the one instance can be shared by any
	 * number of threads.
	 */
	private static final ShardLogPublish instance = new ShardLogPublish();

	private ShardLogPublish() {
	}

	public static ShardLogPublish get() {
		return instance;
	}

	public void publishOperationLog(long taskId, String entityName, String log, String progresstype) {
		ShardLogRepository.get().insertOperationLog(taskId, entityName, log, progresstype);
	}
}
