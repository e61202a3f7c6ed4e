/*
 * Holds one thread's row of the traced thread dump as a mutable bean whose fields are all null
 * until set. Times are kept as strings, so format and units are whatever the producer wrote. Lists
 * are stored as given, not copied, so later changes by the caller show through the getters. The
 * nested statistic class is a separate bean that this class does not itself use.
 */
package kd.bos.monitor.thread.entity;

import java.util.List;
import java.util.Map;

import kd.bos.trace.tracer.TraceStatistics;

/**
 * One thread of a node's dump as the thread pages show it: the request it serves (client, tenant,
 * user, form and action), its start, duration and trace id, its open spans and its stack.
 */
public class ThreadDumpInfo {
	private String clientUrl;
	private String tenantId;
	private String userName;
	private String formId;
	private String action;
	private String appName;
	private String ip;
	private String threadName;
	/**
	 * Kept apart from threadName; each is set on its own and neither is derived from the other
	 * here.
	 */
	private String showThreadName;
	/**
	 * Text only; this class does no parsing or checking.
	 */
	private String startTime;
	/**
	 * Text only, like startTime, with no unit enforced here.
	 */
	private String duration;
	private String traceId;
	/**
	 * Entries come from the tracing library's TraceStatistics type and are stored as given.
	 */
	private List<TraceStatistics.ThreadTraceStat> threadTraceStatList;
	/**
	 * MemSpanInfo is the nested class of this package's ThreadInfo, not of
	 * java.lang.management.ThreadInfo.
	 */
	private List<ThreadInfo.MemSpanInfo> memSpanInfoList;
	/**
	 * One string holding both parts; this class doesn't split it.
	 */
	private String remoteIPAndPort;
	private List<String> stackTraceInfoList;

	public String getClientUrl() {
		return clientUrl;
	}

	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getShowThreadName() {
		return showThreadName;
	}

	public void setShowThreadName(String showThreadName) {
		this.showThreadName = showThreadName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public List<TraceStatistics.ThreadTraceStat> getThreadTraceStatList() {
		return threadTraceStatList;
	}

	public void setThreadTraceStatList(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
		this.threadTraceStatList = threadTraceStatList;
	}

	public List<ThreadInfo.MemSpanInfo> getMemSpanInfoList() {
		return memSpanInfoList;
	}

	public void setMemSpanInfoList(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
		this.memSpanInfoList = memSpanInfoList;
	}

	public String getRemoteIPAndPort() {
		return remoteIPAndPort;
	}

	public void setRemoteIPAndPort(String remoteIPAndPort) {
		this.remoteIPAndPort = remoteIPAndPort;
	}

	public List<String> getStackTraceInfoList() {
		return stackTraceInfoList;
	}

	public void setStackTraceInfoList(List<String> stackTraceInfoList) {
		this.stackTraceInfoList = stackTraceInfoList;
	}

	/**
	 * The threads of one state: how many, and how many per watched thread name (or "other").
	 */
	public static class ThreadDumpStatistic {
		/**
		 * Zero until set.
		 */
		private int total;
		/**
		 * Null until set and stored as given, so the caller's map is shared.
		 */
		private Map<String, Integer> subStatisticMap;

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public Map<String, Integer> getSubStatisticMap() {
			return subStatisticMap;
		}

		public void setSubStatisticMap(Map<String, Integer> subStatisticMap) {
			this.subStatisticMap = subStatisticMap;
		}
	}
}
