/*
 * Keeps, per thread, a stack of suspend records for each database transaction id, and keeps the
 * request context's wait-commit counter in step. Each push adds one to the counter, and cleaning
 * an id subtracts one for each record still on its stack before the stack is dropped.
 */
package kd.bos.kdtx.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;

/**
 * 暂停代理对象
 * 
 *
 */
public class KdtxSuspendProxy {

	// 链接级别的事务堆栈信息
	private static ThreadLocal<Map<Long /* dbTx Id */, Stack<KdtxSuspendInfo>>> waitCommitStackMap = ThreadLocal
			.withInitial(HashMap::new);

	public static void addWaitCommit(Long dbTxId, KdtxSuspendInfo suspendInfo) {
		Stack<KdtxSuspendInfo> waitCommitStack = waitCommitStackMap.get().computeIfAbsent(dbTxId, key -> {
			return new Stack<KdtxSuspendInfo>();
		});
		waitCommitStack.push(suspendInfo);
		KdtxRequestContext.get().incrWaitCommitSeze();
	}

	/**
	 * Returns the live stack, or null if nothing was added for this id on this thread.
	 */
	public static Stack<KdtxSuspendInfo> getWaitCommitInfo(Long dbTxId) {
		return waitCommitStackMap.get().get(dbTxId);
	}

	public static void cleanWaitCommit(Long dbTxId) {
		Stack<KdtxSuspendInfo> waitCommitStack = waitCommitStackMap.get().get(dbTxId);
		if (waitCommitStack != null) {
			for (int i = 0; i < waitCommitStack.size(); i++) {
				KdtxRequestContext.get().decrWaitCommitSize();
			}
		}
		waitCommitStackMap.get().remove(dbTxId);
	}

}
