package kd.bos.trace;

import kd.bos.trace.core.InnerSpan;

/**
 * 一次调用过程。
 * <p>
 *
 * A invocation procedure.
 */
public interface TraceSpan extends AutoCloseable {

	/**
	 * 结束当前调用过程。
	 * <p>
	 *
	 * Ends current invocation procedure.
	 */
	@Override
	void close();
	
	/**
	 * 为当前跨度添加标签。
	 * <p>
	 * Add a tag to current span.
	 * 
	 * @param key key 名称。
	 *                <p>
	 *                The name of key.
	 *@param value value 名称。
	 *                <p>
	 *                The name of value.
	 * @return continue span.
	 */

	default TraceSpan addTag(String key, String value){
		// Implementations only need the three-argument form. This form always passes force as
		// false.
		return addTag(key, value, false);
	}

	/**
	 * Add a tag to current span.
	 *
	 * @param key key 名称。
	 *                <p>
	 *                The name of key.
	 * @param value value 名称。
	 *                <p>
	 *                The name of value.
	 * @param force force report to reporter system.
	 * @return continue span.
	 */
	TraceSpan addTag(String key, String value, boolean force);
	
	/**
	 * add custom statistics.
	 * @param key key
	 * @param value value 
	 */
	default TraceSpan addCustomStatistics(String key,long value) {
		// Unless overridden, the statistic is discarded and this span is returned so calls can
		// still be chained.
		return this;
	}
	/**
	 * 为当前跨度添加事件。
	 * <p>
	 * Add a event to current span.
	 * 
	 * @param event 事件名称。
	 *            	<p>
	 *            	The name of event.
	 * @return continue span.
	 */
	TraceSpan logEvent(String event);
	
	/**
	 * 获取当前跨度的跟踪类型。
     * <p>
     * Get the type of current span.
	 * 
	 * @return 跟踪类型。
	 *         <p>
	 *         The type of trace.
	 */
	String getType();
	
	/**
	 * 获取当前跨度的名称。
     * <p>
     * Get the name of current span.
	 * 
	 * @return 名称。
	 *         <p>
	 *         The name of span.
	 */
	String getName();
	
	/**
	 * 获取当前跨度跟踪的时长。
     * <p>
     * Get the time consuming of current span.
	 * 
	 * @return 时长。
	 *         <p>
	 *         The time consuming.
	 */
	int getCost();
	
	/**
	 * 获取内部跨度。
	 * 内部跨度不对公众开放，该方法仅供探针使用。
     * <p>
	 * Gets the inner span. 
	 * The InnerSpan should be internal use only, and this method is only used by the agent.
	 */
	InnerSpan getInnerSpan();

	/**
	 * 获取当前跨度的开始时间。
	 * <p>
	 * Get the start time of current span.returns -1 if not exists.
	 *
	 * @return 开始时间。
	 *         <p>
	 *         The start time.
	 */
	long getStartTime();

	/**
	 * 关键地方插点，用于记录线程dump代码片段
	 */
	void methodInstrumentForThreaddump();
}
