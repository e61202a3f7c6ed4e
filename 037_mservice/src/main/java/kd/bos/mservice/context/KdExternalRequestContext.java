/*
 * Carries per-request identity data for an external call: trace id, tenant, account, user, login
 * IP and login time. create fills these fields and binds the object to the current thread. Tenant,
 * account and user ids can each be set only once.
 */
package kd.bos.mservice.context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.trace.util.TraceIdUtil;
import kd.bos.mservice.sdk.util.SdkNetAddressUtils;

public class KdExternalRequestContext implements Serializable {
	private static final long serialVersionUID = 1480919950594774076L;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Looked up once, when the class loads, and shared by every context created in this process.
	 */
	private static String ip = SdkNetAddressUtils.getLocalIpAddress();

	private KdExternalRequestContext() {
	}
	
	private static final ThreadLocal<KdExternalRequestContext> current = new ThreadLocal<KdExternalRequestContext>();
	private String traceId;
	private String tenantId;
	private String accountId;
	private String userId;
	private String userName;
	private String clientUrl;
	private String loginIP;
	private String loginTime;		//登录时间

	private static KdExternalRequestContext create(boolean setCurrent){
		KdExternalRequestContext rc = new KdExternalRequestContext();
		if (setCurrent){
			KdExternalRequestContext.set(rc);
		}
		return rc;
	}

	public static KdExternalRequestContext create(String tenantId, String accountId, String userId){
		// The object is bound to the thread before its fields are filled. A get() on this thread
		// therefore sees the same instance.
		KdExternalRequestContext rc = create(true);
		rc.setTraceId(TraceIdUtil.createTraceIdString());
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		rc.setLoginIP(ip);
		// A new SimpleDateFormat is built on each call because that class is not thread-safe. The
		// pattern gives a 24-hour local time to the second.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);// 设置日期格式
		rc.setLoginTime(df.format(new Date()));
		return rc;
	}

	public static KdExternalRequestContext get() {
		return current.get();
	}

	public static void set(KdExternalRequestContext rc) {
		KdExternalRequestContext.current.set(rc);
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		// Write-once rule: assignment works while the field is null, even when the new value is
		// null. Once a non-null value is stored, any later call throws, including one with the
		// same value.
		if (this.tenantId != null)
			throw new RuntimeException("Can't reset the tenantId.");
		this.tenantId = tenantId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		// Same write-once rule as tenantId.
		if (this.accountId != null)
			throw new RuntimeException("Can't reset the accountId.");
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		// Same write-once rule as tenantId.
		if (this.userId != null)
			throw new RuntimeException("Can't reset the userId.");
		this.userId = userId;
	}

	public String getClientUrl() {
		// Replaces a null field with an empty string and keeps it, so this getter never returns
		// null.
		if(clientUrl == null)
			clientUrl = "";
		return clientUrl;
	}

	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}

	public static void remove() {
		current.remove();
	}
}
