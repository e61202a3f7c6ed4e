/*
 * Contract for one queue's consumer: it can be started and stopped, report whether it runs and
 * when it last started, and take a concurrency.
 */
package kd.bos.mq.support;

import java.util.Date;

/**
 * 一个队列上运行的消费者
 */
public interface Consumer {

	void start();

	void $$stop();

	boolean isStarted();

	void setConcurrency(int concurrency);

	/**
	 * When it was last started; null if never.
	 */
	Date getStartAt();
}
