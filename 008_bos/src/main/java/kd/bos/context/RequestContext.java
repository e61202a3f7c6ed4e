/*
 * Holds the tenant, account, user, language, trace and client details of the request a thread
 * serves, kept in a thread-local. create installs a new context, copy and copyAndSet carry one to
 * another thread, and set also records where it was called so getSetStack can show who installed
 * the current context.
 */
package kd.bos.context;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;

/**
 * 请求上下文: 当前线程所处理请求的租户、账套、用户等信息
 */
public class RequestContext implements Serializable {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();
	/**
	 * The stack captured by the last non-null set on this thread; removed together with the
	 * context.
	 */
	private static final ThreadLocal<Throwable> setStack = new ThreadLocal<>();

	private String tenantId;
	private String accountId;
	private String userId;
	private String userName;
	private String traceId;
	private Lang lang;
	private String globalSessionId;
	private String clientUrl;
	private String clientFullContextPath;
	private String queryString;
	private String userAgent;
	private String client;
	/**
	 * Built on first getAudit and not carried by copy, so a copy starts without one and builds its
	 * own.
	 */
	private Object audit;
	private DebugInfo debugInfo;

	/**
	 * Returns null when nothing was set on this thread; getOrCreate is the variant that guarantees
	 * a context.
	 */
	public static RequestContext get() {
		return current.get();
	}

	/**
	 * 当前上下文, 没有时新建并设为当前
	 */
	public static RequestContext getOrCreate() {
		RequestContext rc = get();
		return rc == null ? create() : rc;
	}

	/**
	 * 新建上下文并设为当前
	 */
	public static RequestContext create() {
		return create(true);
	}

	/**
	 * @param setCurrent 是否设为当前线程的上下文
	 */
	public static RequestContext create(boolean setCurrent) {
		RequestContext rc = new RequestContext();
		// With setCurrent false the context stays detached from the thread, as createForMQ needs
		// for a context carried in a message.
		if (setCurrent) {
			set(rc);
		}
		return rc;
	}

	/**
	 * 设置当前线程的上下文, null 为清除
	 */
	public static void set(RequestContext rc) {
		if (rc == null) {
			// Removing both entries keeps a pooled thread from holding a finished request's
			// context and makes getSetStack return null.
			current.remove();
			setStack.remove();
		} else {
			current.set(rc);
			// The Throwable is never thrown; it only captures the caller's stack at this moment
			// for later diagnosis.
			setStack.set(new Throwable("RequestContext set at"));
		}
	}

	/**
	 * 以 rc 的副本作为当前线程的上下文(用于把上下文带到其他线程)
	 */
	public static RequestContext copyAndSet(RequestContext rc) {
		// A null rc clears the current thread's context and returns null.
		RequestContext copy = rc == null ? null : rc.copy();
		set(copy);
		return copy;
	}

	/**
	 * 当前上下文被设置时的调用栈, 没有上下文时为 null
	 */
	public static String getSetStack() {
		Throwable t = setStack.get();
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Field-by-field copy: lang and debugInfo are shared by reference, and audit is left unset.
	 */
	public RequestContext copy() {
		RequestContext rc = new RequestContext();
		rc.tenantId = tenantId;
		rc.accountId = accountId;
		rc.userId = userId;
		rc.userName = userName;
		rc.traceId = traceId;
		rc.lang = lang;
		rc.globalSessionId = globalSessionId;
		rc.clientUrl = clientUrl;
		rc.clientFullContextPath = clientFullContextPath;
		rc.queryString = queryString;
		rc.userAgent = userAgent;
		rc.client = client;
		rc.debugInfo = debugInfo;
		return rc;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 当前用户 id 的数值, 没有用户时为 0
	 */
	public long getCurrUserId() {
		// Example: "1001" gives 1001, null or "" gives 0; any other non-numeric id throws
		// NumberFormatException.
		return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	public String getClientUrl() {
		return clientUrl;
	}

	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * The cost audit of this request (kd.bos.audit.Audit of 003_bos, made by name since this part
	 * cannot see it), created on first use with this context's trace id; null when that class is
	 * absent.
	 */
	public synchronized Object getAudit() {
		// synchronized so threads sharing one context build a single audit. The trace id is passed
		// once at creation; a later setTraceId doesn't reach an existing audit. When the class
		// can't be loaded or built, null is returned and nothing is cached, so the next call tries
		// again.
		if (audit == null) {
			try {
				audit = Class.forName("kd.bos.audit.Audit").getConstructor(String.class).newInstance(traceId);
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return audit;
	}

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}
}
