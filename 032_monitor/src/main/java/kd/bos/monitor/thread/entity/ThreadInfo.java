/*
 * Pairs a live thread with its name and a stack snapshot taken by the caller, plus trace data
 * attached later through setters. The name is passed in separately, so it need not match the
 * thread's current name. It shares its simple name with java.lang.management.ThreadInfo, so a
 * file's imports decide which one it uses.
 */
package kd.bos.monitor.thread.entity;

import java.util.List;

import kd.bos.trace.tracer.TraceStatistics;

/**
 * One thread of a dump: its name, stack, the trace statistics it carries and the spans it has open.
 */
public class ThreadInfo {
	private final String threadName;
	/**
	 * The array is stored as given, not copied.
	 */
	private final StackTraceElement[] stackTraceElements;
	/**
	 * Holds the Thread itself, so keeping this object keeps that Thread object reachable.
	 */
	private final Thread thread;
	/**
	 * Null until setTraceStatisticList is called; memSpanInfo is likewise null until set.
	 */
	private List<TraceStatistics.ThreadTraceStat> traceStatisticList;
	private List<MemSpanInfo> memSpanInfo;

	public ThreadInfo(String threadName, StackTraceElement[] stackTraceElements, Thread thread) {
		this.threadName = threadName;
		this.stackTraceElements = stackTraceElements;
		this.thread = thread;
	}

	public String getThreadName() {
		return threadName;
	}

	public StackTraceElement[] getStackTraceElements() {
		return stackTraceElements;
	}

	public Thread getThread() {
		return thread;
	}

	public List<TraceStatistics.ThreadTraceStat> getTraceStatisticList() {
		return traceStatisticList;
	}

	public void setTraceStatisticList(List<TraceStatistics.ThreadTraceStat> traceStatisticList) {
		this.traceStatisticList = traceStatisticList;
	}

	public List<MemSpanInfo> getMemSpanInfo() {
		return memSpanInfo;
	}

	public void setMemSpanInfo(List<MemSpanInfo> memSpanInfo) {
		this.memSpanInfo = memSpanInfo;
	}

	/**
	 * A span open in the thread: the method, when it began and how long it has run (ms).
	 */
	public static class MemSpanInfo {
		private String executeMethod;
		/**
		 * Duration and start time are text, and this class sets no unit or format.
		 */
		private String methodDuration;
		private String methodStartTime;
		/**
		 * Tag pairs of the span, stored as given.
		 */
		private List<KeyValueEntity> details;

		public String getExecuteMethod() {
			return executeMethod;
		}

		public void setExecuteMethod(String executeMethod) {
			this.executeMethod = executeMethod;
		}

		public String getMethodDuration() {
			return methodDuration;
		}

		public void setMethodDuration(String methodDuration) {
			this.methodDuration = methodDuration;
		}

		public String getMethodStartTime() {
			return methodStartTime;
		}

		public void setMethodStartTime(String methodStartTime) {
			this.methodStartTime = methodStartTime;
		}

		public List<KeyValueEntity> getDetails() {
			return details;
		}

		public void setDetails(List<KeyValueEntity> details) {
			this.details = details;
		}
	}
}
