/*
 * Both callbacks run on the worker thread itself, start first, in the order the listener was
 * registered with.
 */
package kd.bos.thread;

/**
 * 线程处理一次请求或任务的开始与结束
 */
public interface ThreadLifeCycleListener {

	void start();

	void end();
}
