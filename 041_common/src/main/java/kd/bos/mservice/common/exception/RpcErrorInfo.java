/*
 * Holds the details of one failed RPC call: code, remote API, application, instance, timeout and
 * remote address. RpcErrorCode.getMsgByCode reads these to fill message placeholders. Fields start
 * null, or 0 for the code, until set. The logId is filled at construction.
 */
package kd.bos.mservice.common.exception;

import kd.bos.trace.util.TraceIdUtil;

public class RpcErrorInfo {
	/**
	 * 错误码.
	 */
	private int errorCode;
	
	private String appId;
		
	/** 远程应用的接口或方法名称.
	 * 
	 */
	private String apiName;

	/**
	 * 远程应用的应用ID.
	 */
	private String appIdName;

	/**
	 * 跟踪ID.
	 */
	private String logId;
	
	/**
	 * 实例ID.
	 */
	private String instanceId;

	/**
	 * 超时时间.
	 */
	private String timeout;

	/**
	 * 远程ip地址.
	 */
	private String remoteIp;

	/**
	 * Every instance gets a fresh trace id at once, so a message always has a logId even if the
	 * caller never sets one. errorCode stays 0, which getMsgByCode maps to null.
	 */
	public RpcErrorInfo() {
		this.logId = TraceIdUtil.createTraceIdString();
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public String getInstanceId() {
		return instanceId;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getAppIdName() {
		return appIdName;
	}

	public void setAppIdName(String appIdName) {
		this.appIdName = appIdName;
	}

	public String getLogId() {
		return logId;
	}

	/**
	 * Replaces the generated trace id, for example with one the caller already holds.
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTimeout() {
		return timeout;
	}

	/**
	 * The timeout is kept as text and placed into messages exactly as given, with no unit added.
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

}
