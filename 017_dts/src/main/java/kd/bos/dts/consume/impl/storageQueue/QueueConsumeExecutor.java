/*
 * Feeds queued consumer tasks to a cached thread pool whose thread limit is read from
 * dts.data.consumeasyncthread.max, with a default of 8.
 */
package kd.bos.dts.consume.impl.storageQueue;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.async.SetQueue;

public class QueueConsumeExecutor {

	private static SetQueue<DtsDataConsumerAsyncTask> taskQueue = new SetQueue<>();
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("DtsDataConsumerAsyncThread", 2,
			Integer.getInteger("dts.data.consumeasyncthread.max", 8));// 可以根据实际情况进行调优

	static {
		// The static initializer starts this dispatcher on first use of the class. It polls
		// taskQueue while isStart() holds and submits each non-null task to the pool.
		new Thread(() -> {
			while (isStart()) {

				DtsDataConsumerAsyncTask<?> task = (DtsDataConsumerAsyncTask<?>) taskQueue.poll();

				if (task != null) {
					pool.execute(task);
				}
			}
		}, "DispatcherDtsDataConsumerThread").start();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addTask(DtsDataConsumerAsyncTask task) {
		taskQueue.putIfAbsent(task);
	}

	private static boolean isStart() {
		return true;
	}
}
