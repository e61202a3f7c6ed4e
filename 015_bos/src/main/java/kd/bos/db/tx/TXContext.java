/*
 * Keeps a thread's stack of open TX scope handles; id and rollback state come from the running
 * transaction's root handle when one exists, otherwise from this context.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 线程的数据库事务上下文：TX 打开的句柄栈，栈顶为当前句柄
 */
public class TXContext {

	private final long id;

	/**
	 * peek reads the head of this deque, so current() gives null when no scope is open.
	 */
	final Deque<TXHandle> handles = new ArrayDeque<>();

	TXContext(long id) {
		this.id = id;
	}

	/**
	 * The id of the running transaction, or of this thread's context outside one.
	 */
	public long id() {
		TXHandle root = TX.__getTransRootTXHandle();
		return root == null ? id : root.id;
	}

	TXHandle current() {
		return handles.peek();
	}

	/**
	 * Whether the running transaction has been marked rollback-only; false outside one.
	 */
	public boolean isRollback() {
		TXHandle root = TX.__getTransRootTXHandle();
		return root != null && root.isRollback();
	}
}
