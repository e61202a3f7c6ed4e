/*
 * In-memory queue for one account's messages, paired with the single async task that drains it.
 * Each enqueue schedules that task and stamps the item with an id, and dequeue hands the task a
 * batch.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.util.OutUtil;
import kd.bos.dts.consume.CAccountInfo;
import kd.bos.dts.exception.ExceptionLogger;

public class StorageQueue<E> {

	private QueueMeta queueMeta;
	private final DtsDataConsumerAsyncTask<E> task;
	/**
	 * Bounded at 2000 items, so put blocks the caller while the queue is full.
	 */
	private LinkedBlockingQueue<QueueItem<E>> queue = new LinkedBlockingQueue<>(2000);

	private static int maxPatch = 5000;
	/**
	 * Static, so message ids rise across every account's queue, starting from 1.
	 */
	private static volatile AtomicLong _id = new AtomicLong(0);

	public StorageQueue(CAccountInfo cinfo) {
		task = new DtsDataConsumerAsyncTask<>(cinfo, this);
		queueMeta = StorageQueueStaus.getQueueMeta(cinfo);
	}

	public void enqueue(E obj) {
		try {
			QueueItem<E> qi = new QueueItem<>(obj);
			QueueConsumeExecutor.addTask(task);
			qi.setMessageId(_id.incrementAndGet());
			queue.put(qi);
		} catch (InterruptedException e) {
			ExceptionLogger.error(StorageQueue.class, "enqueue error", e);
		}
		queueMeta.setEndIndex(0);
	}

	public List<QueueItem<E>> dequeue() {
		List<QueueItem<E>> preSendLs = new ArrayList<>(8);
		if (queue.size() > 0) {
			queue.drainTo(preSendLs, maxPatch);
		}
		return preSendLs;
	}

	public void ack(long messageid) {
		OutUtil.getSystemOut().println("ack message " + messageid);
	}
}
