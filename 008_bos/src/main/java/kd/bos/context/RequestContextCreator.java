/*
 * Helpers that build contexts for internal work: one binds a new tenant and account context to the
 * calling thread, the other builds a message's context without touching the thread.
 */
package kd.bos.context;

/**
 * 创建平台内部任务(预热等)的请求上下文
 */
public class RequestContextCreator {

	private RequestContextCreator() {
	}

	/**
	 * 新建租户 tenantId、账套 accountId 的上下文并设为当前线程的上下文
	 */
	public static RequestContext createForPreheat(String tenantId, String accountId) {
		RequestContext rc = RequestContext.create();
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		return rc;
	}

	/**
	 * 消息携带的上下文: 当前线程上下文的副本(没有时新建), 不设为当前线程的上下文
	 */
	public static RequestContext createForMQ() {
		RequestContext current = RequestContext.get();
		// A copy, so later changes on the sending thread don't reach the message's context.
		return current == null ? RequestContext.create(false) : current.copy();
	}
}
