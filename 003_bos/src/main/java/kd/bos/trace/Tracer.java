package kd.bos.trace;

import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.ThreadLocals;

/**
 * 标准分布式跟踪系统。
 * <p>
 *
 * A standard distributed trace system. 
 */
public final class Tracer {
	
	/**
	 * Holds TRUE once the thread is disabled. An unset value means enabled, and nothing in this
	 * class clears the flag.
	 */
	private static ThreadLocal<Boolean> tl = ThreadLocals.create();
	
	
	
	/**
	 * 禁用当前线程中的分布式跟踪。
     * <p>
     * Disable distributed trace in the current thread. 
	 */
	public static void disableCurrentThread() {
		tl.set(Boolean.TRUE);
	}
	
	/**
	 * 判断当前线程中是否禁用了分布式跟踪。
     * <p>
     * Determines whether distributed trace is disabled in the current thread. 
	 *  
	 * @return 是否禁用
	 */
	public static boolean isCurrentThreadDisabled() {
		// Null-safe comparison, so a thread that never called disableCurrentThread reports false.
		return Boolean.TRUE.equals(tl.get());
	}
	/**
	 * 创建一次新的调用过程。
     * <p>
     * Creates a new invocation procedure. 
     * 
	 * @param type 跟踪类型，可使用应用包名或其他可以表明模块含义的标识。
	 *             <p>
	 *             Trace type, may be a application package name or other identification that can signify module meaning.
	 * @param name 调用名称，建议使用类名+方法名或类似标识，尽可能保证唯一性。
	 *             <p>
	 *             The invoke name, recommended that class name plus method name or similar identification.
	 * @return 新的调用过程。注意用完需要关闭。
	 *         <p>
	 *          A new invocation procedure. Notice to close when done.
	 */
	public static TraceSpan create(String type, String name) {
		// Spans created through this overload are never cross-node.
		return TracerImpl.create(type, name,false);
	}


	/**
	 * 创建一次新的调用过程。
	 * <p>
	 * Creates a new invocation procedure.
	 *
	 * @param type 跟踪类型，可使用应用包名或其他可以表明模块含义的标识。
	 *             <p>
	 *             Trace type, may be a application package name or other identification that can signify module meaning.
	 * @param name 调用名称，建议使用类名+方法名或类似标识，尽可能保证唯一性。
	 *             <p>
	 *             The invoke name, recommended that class name plus method name or similar identification.
	 * @param isCrossNode 是否创建跨节点的span
	 *             <p>
	 *             is could create span across node.
	 * @return 新的调用过程。注意用完需要关闭。
	 *         <p>
	 *          A new invocation procedure. Notice to close when done.
	 */
	public static TraceSpan create(String type, String name, boolean isCrossNode) {
		return TracerImpl.create(type, name, isCrossNode);
	}

	/**
	 * 获取当前调用跨度。
     * <p>
	 * Gets current invocation span. 
	 */
	public static TraceSpan getCurrentSpan() {
		// Returns whatever TracerImpl holds for this thread.
		return TracerImpl.getCurrent();
	}
	
	/**
	 * 为当前跨度添加标签。
	 * <p>
	 * Add a tag to current span.
	 * 
	 * @param key key 名称。
	 *                                  <p>
	 *                                  The name of key.
	 * @param value value 名称。
	 * 				<p>
	 * 				The name of value.
	 */
	public static void addTag(String key, String value) {
		addTag(key, value, false);
	}

	/**
	 * Add a tag to current span.
	 *
	 * @param key key 名称。
	 *                                  <p>
	 *                                  The name of key.
	 * @param value value 名称。
	 * 				<p>
	 * 				The name of value.
	 * @param force force report to reporter system.
	 */
	public static void addTag(String key, String value, boolean force) {
		TracerImpl.addTag(key, value, force);
	}
	
	/**
	 * 为当前跨度添加事件。
	 * <p>
	 * Add a event to current span.
	 * 
	 * @param event 事件名称。
	 *            	<p>
	 *            	The name of event.
	 */
	public static void logEvent(String event) {
		TracerImpl.logEvent(event);
	}
	
	/**
	 * 关闭当前调用过程。
     * <p>
     * Closes current invocation procedure. 
	 */
	public static void close() {
		// Calling close with no current span does nothing, rather than reaching TracerImpl.close.
		if (TracerImpl.isTracing()) {
			TracerImpl.close();
		}
	}
	
	/**
	 * 判断当前线程是否存在调用过程。
     * <p>
     * Determines whether there is a invocation span from current thread. 
     *  
	 * @return 是否存在
	 */
	public static boolean isTracing() {
		return TracerImpl.isTracing();
	}
	
	
}
