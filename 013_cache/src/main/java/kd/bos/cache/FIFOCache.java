/*
 * Named string queues: add appends one or more values to a queue.
 */
package kd.bos.cache;

/**
 * 分布式先进先出队列缓存
 */
public interface FIFOCache {

	void add(String queue, String... values);

	/**
	 * @return the oldest value, or null when the queue is empty
	 */
	String poll(String queue);
}
