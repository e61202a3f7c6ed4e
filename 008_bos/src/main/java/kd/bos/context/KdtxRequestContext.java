/*
 * Tracks the distributed transaction the current thread is in: the current xid, branch id, type, a
 * stack of open transaction ids for nesting, and a count waiting to commit. get always yields a
 * context; set installs one carried by a remote call, and copy gives another thread an independent
 * snapshot.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.Stack;

/**
 * 分布式事务(kdtx)的请求上下文: 当前线程所在的全局事务. 远程调用把它随 RequestContext 一起带走
 */
public class KdtxRequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * withInitial means get never returns null; after set(null) removes the value, the next get
	 * creates a fresh empty context.
	 */
	private static final ThreadLocal<KdtxRequestContext> current = ThreadLocal.withInitial(KdtxRequestContext::new);

	/**
	 * 当前线程的上下文, 没有时新建(调用方不判空: KdtxRequestContext.get().getXid())
	 */
	public static KdtxRequestContext get() {
		return current.get();
	}

	/**
	 * 换上远程调用带来的上下文; null 时清掉当前线程的
	 */
	public static void set(KdtxRequestContext ctx) {
		if (ctx == null) {
			current.remove();
		} else {
			current.set(ctx);
		}
	}

	private String xid;
	private String branchId;
	private int dtxType;
	private final Stack<String> xidStack = new Stack<>();
	private int waitCommitSize;

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public int getDtxType() {
		return dtxType;
	}

	public void setDtxType(int dtxType) {
		this.dtxType = dtxType;
	}

	/**
	 * 开启的(含嵌套)事务压栈
	 */
	public void pushXidStack(String xid) {
		xidStack.push(xid);
	}

	public int getXidStackSize() {
		return xidStack.size();
	}

	/**
	 * 事务处理完出栈; 当前事务回到外层的
	 */
	public static void popDealedTx(String xid) {
		KdtxRequestContext ctx = get();
		// Stack.remove drops the first matching entry wherever it sits, not only the top. When xid
		// was the current one, the current becomes the new top, or null if empty. Example: stack
		// [a, b], xid b; popping b leaves [a] and xid a.
		ctx.xidStack.remove(xid);
		if (xid != null && xid.equals(ctx.xid)) {
			ctx.xid = ctx.xidStack.isEmpty() ? null : ctx.xidStack.peek();
		}
	}

	public void incrWaitCommitSeze() {
		waitCommitSize++;
	}

	public void decrWaitCommitSize() {
		waitCommitSize--;
	}

	public int getWaitCommitSize() {
		return waitCommitSize;
	}

	/**
	 * 副本, 交给另一线程用(本线程随后出栈不影响它)
	 */
	public KdtxRequestContext copy() {
		KdtxRequestContext c = new KdtxRequestContext();
		c.xid = xid;
		c.branchId = branchId;
		c.dtxType = dtxType;
		// Elements are copied into the new stack, so later pushes and pops on either context leave
		// the other unchanged.
		c.xidStack.addAll(xidStack);
		c.waitCommitSize = waitCommitSize;
		return c;
	}
}
