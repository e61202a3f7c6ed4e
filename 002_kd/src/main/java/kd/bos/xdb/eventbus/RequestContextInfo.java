/*
 * Captures the tenant and account of the current RequestContext, which is reached through
 * reflection, as a small serializable value that can later rebuild a context on another thread.
 * The static block binds the RequestContext methods once. get reads the thread's live context and
 * caches one RequestContextInfo per thread. setupThreadRequestContext does the reverse: it
 * installs a fresh context with the stored ids and returns a closer that puts the previous one
 * back. Only tenantId and accountId survive serialization, because the live context reference is
 * transient.
 */
package kd.bos.xdb.eventbus;

import java.io.Serializable;
import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;

public class RequestContextInfo implements Serializable{
	private static final long serialVersionUID = 6947298389985750510L;
	/**
	 * Bound once in the static block; any lookup failure there is rethrown as a runtime exception,
	 * so the class fails to initialize rather than leaving a method null.
	 */
	private static Method requestContext_get;
	private static Method requestContext_set;
	private static Method requestContext_setTenantId;
	private static Method requestContext_getTenantId;
	private static Method requestContext_setAccountId;
	private static Method requestContext_getAccountId;
	private static Method requestContext_createAndSet;
	private static Method requestContext_getSetStack;
	private static final ThreadLocal<RequestContextInfo> threadLocal = ThreadLocals.create();
	/**
	 * The live context this instance was built from; get compares it by identity to decide whether
	 * the cached instance is stale, and it is null after deserialization.
	 */
	private transient Object rc;
	private final String tenantId;
	private final String accountId;
	static
	{
		try {
			Class<?> requestContextCls = Class.forName("kd.bos.context.RequestContext");
			requestContext_getTenantId = requestContextCls.getMethod("getTenantId");
			requestContext_getAccountId = requestContextCls.getMethod("getAccountId");
			requestContext_setTenantId = requestContextCls.getMethod("setTenantId",String.class);
			requestContext_setAccountId = requestContextCls.getMethod("setAccountId",String.class);
			requestContext_get = requestContextCls.getMethod("get");
			requestContext_set = requestContextCls.getMethod("set",requestContextCls);
			requestContext_createAndSet = requestContextCls.getMethod("create",boolean.class);
			requestContext_getSetStack = requestContextCls.getMethod("getSetStack");
			
			requestContext_getTenantId.setAccessible(true);
			requestContext_getAccountId.setAccessible(true);
			requestContext_setTenantId.setAccessible(true);
			requestContext_setAccountId.setAccessible(true);
			requestContext_get.setAccessible(true);
			requestContext_set.setAccessible(true);
			requestContext_createAndSet.setAccessible(true);
			requestContext_getSetStack.setAccessible(true);
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	public static RequestContextInfo get() {
		try {
			Object rc = requestContext_get.invoke(null);
			if(rc == null) {
				IllegalThreadStateException e = new IllegalThreadStateException(Resources.get("bos-dbengine", "RequestContextInfo_0", "RequestContext为空，请检查线程环境是否正确。", new Object[] {}));
				
				throw e;
			}
			RequestContextInfo ret = threadLocal.get();
			// Rebuild when the thread has no cached instance or its context object has been
			// replaced; for example, a thread reused for another request gets a new instance with
			// that request's tenant and account.
			if(ret == null || ret.rc != rc) {
				ret = new RequestContextInfo((String)requestContext_getTenantId.invoke(rc),(String)requestContext_getAccountId.invoke(rc));
				ret.rc = rc;
				threadLocal.set(ret);
			}
			return ret;
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	public static Object getRequestContext() {
		try {
			return requestContext_get.invoke(null);
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	public static String getRequestContextSetStack() {		
		try {
			return ((String)requestContext_getSetStack.invoke(null));
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	public RequestContextInfo(String tenantId,String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}
	
	public AutoCloseable setupThreadRequestContext() {
		try {
			// Read before the new context is created, so the returned closer can restore exactly
			// what the thread had, including an outer context set by the caller.
			Object oldRequestContext = requestContext_get.invoke(null);
	        Object rc = requestContext_createAndSet.invoke(null,true);
	        requestContext_setTenantId.invoke(rc,tenantId);
	        requestContext_setAccountId.invoke(rc,accountId);
	        return ()->{
		    	requestContext_set.invoke(null, oldRequestContext);
	        };
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		return tenantId + "#" + accountId;
	}
}
