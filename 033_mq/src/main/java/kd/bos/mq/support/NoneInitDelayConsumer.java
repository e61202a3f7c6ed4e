/*
 * A consumer that consumes nothing and only records whether it was started and when. Its fields
 * are volatile, so other threads see the latest state.
 */
package kd.bos.mq.support;

import java.util.Date;

/**
 * 本节点不起消费者时(mq.consumer.register=false)延迟消费者的占位(队列真实名 realQueueName): 只记启停;
 * 若之后消费者建起来, QueueManager 按占位是否已启动决定是否启动它
 */
public class NoneInitDelayConsumer implements Consumer {

	private volatile boolean started;
	private volatile Date startAt;

	/**
	 * The realQueueName argument is not stored.
	 */
	public NoneInitDelayConsumer(String realQueueName) {
	}

	@Override
	public void start() {
		started = true;
		startAt = new Date();
	}

	@Override
	public void $$stop() {
		// Stopping keeps startAt at the last start time.
		started = false;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public Date getStartAt() {
		return startAt;
	}

	@Override
	public void setConcurrency(int concurrency) {
		// 占位不消费, 并发数无处可用
	}
}
