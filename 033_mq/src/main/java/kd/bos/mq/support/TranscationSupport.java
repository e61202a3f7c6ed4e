/*
 * Keeps a process-wide map from each transactional message's xid to its dtxId, and reads whether
 * long transactions retry by the delay strategy.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MQ 事务消息的记录: 每条事务消息一个 xid, 记在其分布式事务 dtxId 下; 数据库事务回滚时该 xid 作废。
 * 记录存于本进程内存。
 */
public class TranscationSupport {

	private static final TranscationSupport instance = new TranscationSupport();

	/**
	 * Keyed by xid, so inserting the same xid again replaces its dtxId. ConcurrentHashMap rejects
	 * nulls, so insert and xidRollBack throw on a null xid, and insert also throws on a null
	 * dtxId.
	 */
	private final Map<String, String> xidToDtx = new ConcurrentHashMap<>();

	public static TranscationSupport instance() {
		return instance;
	}

	/**
	 * 长事务是否按延迟策略重试(配置 mq.longtx.delay.strategy.enable)
	 */
	public static boolean longTxDelayStrategyEnable() {
		// Boolean.getBoolean is true only when the property equals true in any letter case; an
		// unset property gives false.
		return Boolean.getBoolean("mq.longtx.delay.strategy.enable");
	}

	public void insert(String dtxId, String xid) {
		xidToDtx.put(xid, dtxId);
	}

	public void xidRollBack(String xid) {
		xidToDtx.remove(xid);
	}
}
