package kd.bos.context;

import java.io.Serializable;

/**
 * 分布式事务(kdtx)的请求上下文: 当前线程所在的全局事务. 远程调用把它随 RequestContext 一起带走
 */
public class KdtxRequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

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
}
