/*
 * Queues holders for a fixed pool of worker threads that take them off the queue and call
 * transfer. The pool starts on the first write, guarded by the volatile flag and a synchronized
 * recheck so it is started once.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.util.concurrent.AlgoExecutors;

class SpillerAsync extends Spiller {
	private volatile boolean started = false;
	private ExecutorService es;
	private LinkedBlockingQueue<StoreUnitHolder> queue;

	SpillerAsync(int queueSize) {
		this.queue = new LinkedBlockingQueue<StoreUnitHolder>(queueSize);
	}

	@Override
	public boolean write(StoreUnitHolder holder) {
		if (!started)
			start();
		// offer does not block: when the bounded queue is full it returns false and the holder is
		// not queued.
		return queue.offer(holder);
	}

	private synchronized void start() {
		if (!started) {
			started = true;
			int size = AlgoConfiguration.MM_SPILL_ASYNC_THREADPOOL_SIZE.getInt();
			es = AlgoExecutors.newFixedThreadPool(size, "memory-spill");
			for (int i = 0; i < size; i++) {
				es.submit(new SpillRunnalbe());
			}
		}
	}

	private class SpillRunnalbe implements Runnable {
		@Override
		public void run() {
			// Each worker loops for the life of the pool, blocking on take until a holder arrives.
			while (true) {
				StoreUnitHolder holder;
				try {
					holder = queue.take();
				} catch (InterruptedException e) {
					continue;
				}
				holder.transfer();
			}
		}
	}
}
