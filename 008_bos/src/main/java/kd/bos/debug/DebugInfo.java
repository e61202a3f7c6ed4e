/*
 * An immutable debug session id plus a cmd/main flag; static helpers install one as the current
 * thread's debug info through a thread-local.
 */
package kd.bos.debug;

import java.io.Serializable;

/**
 * 请求的调试信息: 调试会话标识, 以及请求是否为调试命令(cmd)线程, 否则为主线程(main)
 */
public class DebugInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<DebugInfo> THREAD_DEBUG = new ThreadLocal<>();

	private final String debugId;
	private final boolean cmd;

	public DebugInfo(String debugId, boolean cmd) {
		this.debugId = debugId;
		this.cmd = cmd;
	}

	public String getDebugId() {
		return debugId;
	}

	/**
	 * "cmd" 或 "main"(与调试线程类型的名称一致)
	 */
	public String getDebugThreadType() {
		return cmd ? "cmd" : "main";
	}

	/**
	 * 当前线程的调试信息(为 null 时不变)
	 */
	public static void setupThreadDebug(DebugInfo debugInfo) {
		// A null argument leaves whatever is already set, so clearing needs clearThreadDebug.
		if (debugInfo != null) {
			THREAD_DEBUG.set(debugInfo);
		}
	}

	public static void clearThreadDebug() {
		THREAD_DEBUG.remove();
	}
}
